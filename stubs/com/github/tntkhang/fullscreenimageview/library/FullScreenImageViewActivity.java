// Stand-in for the fullscreenimageview library's FullScreenImageViewActivity: shows the first image of the "URI_LIST_DATA" list over the whole screen, loaded with Glide.
package com.github.tntkhang.fullscreenimageview.library;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class FullScreenImageViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setOnClickListener(v -> finish());
        setContentView(image);
        ArrayList<?> uris = (ArrayList<?>) getIntent().getSerializableExtra("URI_LIST_DATA");
        if (uris != null && !uris.isEmpty()) Glide.with(this).load("" + uris.get(0)).into(image);
    }
}
