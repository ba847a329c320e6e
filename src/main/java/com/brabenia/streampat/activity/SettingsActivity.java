/*
 * Sets activity_settings as its content view and adds no logic, so the screen is exactly what that
 * layout declares.
 */
package com.brabenia.streampat.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.streampat.R;

public class SettingsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
