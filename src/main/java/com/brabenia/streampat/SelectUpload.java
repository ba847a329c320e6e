/*
 * Lets the artist pick what to upload: each of the two buttons opens its upload screen and closes
 * this one.
 */
package com.brabenia.streampat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.streampat.activity.UploadTrackActivity;
import com.brabenia.streampat.helpers.AppUtils;

/** Lets an artist choose between uploading an album and a single. */
public class SelectUpload extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_upload);
        findViewById(R.id.upload_album_btn).setOnClickListener(v -> {
            AppUtils.startActivity(this, UploadAlbumActivity.class);
            // Finishing here means back from the upload screen skips this chooser.
            finish();
        });
        findViewById(R.id.upload_single_btn).setOnClickListener(v -> {
            AppUtils.startActivity(this, UploadTrackActivity.class);
            finish();
        });
    }
}
