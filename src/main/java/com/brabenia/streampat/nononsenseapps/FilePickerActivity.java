/*
 * Hosts an AudioFileBrowserFragment as the whole content, and turns its pick into an OK result
 * whose data is the picked uri, then finishes. The fragment is looked up by tag first, so a
 * recreated activity reuses the existing one instead of adding a second. The listener is set on
 * every onCreate, whether the fragment is new or found.
 */
package com.brabenia.streampat.nononsenseapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Picks an audio file (extras: nononsense.intent.START_PATH, MODE, ALLOW_CREATE_DIR); the result's data is the file's uri. */
public class FilePickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioFileBrowserFragment fragment = (AudioFileBrowserFragment) getSupportFragmentManager().findFragmentByTag("file_picker");
        if (fragment == null) {
            fragment = new AudioFileBrowserFragment();
            fragment.setArguments(getIntent().getExtras());
            // commitNow attaches the fragment immediately, before its listener is set below.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "file_picker").commitNow();
        }
        fragment.setListener(fragment.new Listener() {
            @Override
            public void onFilePicked(Uri uri) {
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }
        });
    }
}
