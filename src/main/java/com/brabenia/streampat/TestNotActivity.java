/*
 * Inflates the activity_test_not layout and looks up its play button and title view, keeping both
 * references local to onCreate.
 */
package com.brabenia.streampat;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TestNotActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_not);

        ImageButton button = findViewById(R.id.play);
        TextView title = findViewById(R.id.title);

    }
}
