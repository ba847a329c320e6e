/*
 * Shows an artist's picture and name in a dialog. After the user grants storage-write permission,
 * it saves that layout as a JPEG file in the public downloads folder. The picture is loaded by
 * Universal Image Loader, and the saved image is a capture of the image_layout view.
 */
package com.brabenia.streampat.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/** The profile banner: the artist's picture and name, saved as a JPEG promo photo in the downloads folder. */
public class ProfileDialog extends Dialog {

    private final String fullName, profilePicture;
    private final Activity activity;

    public ProfileDialog(Context context, String fullName, String profilePicture) {
        super(context);
        this.fullName = fullName;
        this.profilePicture = profilePicture;
        // The cast requires an Activity context, because Dexter needs an Activity for the
        // permission request. Any other Context throws ClassCastException here.
        activity = (Activity) context;
    }

    private void saveBanner() {
        // mkdirs's result is ignored. An existing folder is fine, and a failure surfaces as an
        // exception when the file is opened below.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PromoClips");
        dir.mkdirs();
        // The millisecond timestamp in the name gives each save its own file rather than
        // overwriting the last one.
        File file = new File(dir, "banner_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0–100 JPEG scale. Success and any exception are both reported in a
            // dialog.
            GeneratePreviewDialog.captureView(findViewById(R.id.image_layout)).compress(Bitmap.CompressFormat.JPEG, 90, out);
            AppUtils.showErrorDialog("Banner saved", "Check your downloads folder: " + file.getPath(), getContext());
        } catch (Exception e) {
            AppUtils.showErrorDialog("Err", "" + e, getContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile);
        ((TextView) findViewById(R.id.full_name_tv)).setText(fullName);
        ImageLoader.getInstance().displayImage(profilePicture, (ImageView) findViewById(R.id.profile_iv));
        findViewById(R.id.cancel_btn).setOnClickListener(v -> cancel());
        // saveBanner runs only from the granted callback, so a denied permission saves nothing.
        findViewById(R.id.download_tv).setOnClickListener(v -> Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        saveBanner();
                    }
                }).check());
    }
}
