/*
 * Hosts one of two statistics fragments in a single container and swaps between them as the radio
 * group changes. Checking the album sales button shows AlbumAnalyticsFragment; any other checked
 * id shows StreamAnalyticsFragment, which is also the first one shown.
 */
package com.brabenia.streampat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brabenia.streampat.fragments.AlbumAnalyticsFragment;
import com.brabenia.streampat.fragments.StreamAnalyticsFragment;

/** The artist's statistics: streams and earnings, and album sales, one fragment each. */
public class AnalyticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup radioGroup = findViewById(R.id.analytics_rg);
        // A new fragment is created on every change and replaces whatever the container holds, so
        // no state carries over between switches.
        radioGroup.setOnCheckedChangeListener((group, checkedId) ->
                showFragment(checkedId == R.id.album_sales_rb ? new AlbumAnalyticsFragment() : new StreamAnalyticsFragment()));
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // already in the container, and adding another would replace it.
        if (savedInstanceState == null) {
            showFragment(new StreamAnalyticsFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; the super call still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
