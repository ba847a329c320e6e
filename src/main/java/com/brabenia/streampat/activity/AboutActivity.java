/*
 * Shows the installed version name read from the package manager; if the lookup fails, the version
 * label keeps its layout text.
 */
package com.brabenia.streampat.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.streampat.R;

/** Shows the app's name and installed version. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Looks up this app's own package; the checked exception is only printed.
        try {
            ((TextView) findViewById(R.id.version_tv)).setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
