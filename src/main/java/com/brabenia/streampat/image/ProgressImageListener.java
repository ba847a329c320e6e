package com.brabenia.streampat.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.brabenia.streampat.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ProgressImageListener extends SimpleImageLoadingListener {

    /**
     * Shared by every listener instance for the life of the process. A URI added here skips the
     * FadeInBitmapDisplayer.animate call on every later load.
     */
    static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<>());

    /**
     * Passing true hides the bar (GONE) and false shows it. The bar is looked up by R.id.pg among
     * the image view's siblings, so a layout without it does nothing. Any exception is printed and
     * ignored.
     */
    private static void setProgressHidden(View imageView, boolean hide) {
        try {
            ProgressBar progressBar = ((View) imageView.getParent()).findViewById(R.id.pg);
            if (progressBar != null) {
                progressBar.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        if (loadedImage != null) {
            // The check and the add below make FadeInBitmapDisplayer.animate run once per URI.
            if (!shownUrls.contains(imageUri)) {
                FadeInBitmapDisplayer.animate(view, 1000);
                shownUrls.add(imageUri);
            }
        }
        // Runs even when loadedImage is null, so the bar is cleared either way.
        setProgressHidden(view, true);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Shows the bar; the other two overrides hide it.
        setProgressHidden(view, false);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        setProgressHidden(view, true);
    }
}
