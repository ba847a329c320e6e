/*
 * Shows a blocking notice chosen by the integer "Issue" extra of the launching intent, which
 * defaults to 0 when absent. Value 0 shows the maintenance message with an Exit button that
 * finishes this screen. Value 1 shows the update message with an Update button that opens this
 * app's store listing.
 */
package com.brabenia.streampat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ImportantMessage extends AppCompatActivity {

    Button actionButton;
    TextView messageText;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_important_message);

        actionButton = findViewById(R.id.action_button);
        messageText = findViewById(R.id.message_tv);
        TextView otherMessageText = findViewById(R.id.other_message_tv);

        Intent intent =  getIntent();
        // Any value other than 0 or 1 matches no case, so the layout's own text stays on screen
        // and this code sets no click listener on the button.
        int issue = intent.getIntExtra("Issue",0);

        switch (issue){
            case 0:
                messageText.setText(getString(R.string.maintenace_mode_message));
                actionButton.setText("Exit");
                actionButton.setOnClickListener( view -> finish() );
                break;
            case 1:
                messageText.setText(getString(R.string.update_your_app_message));
                actionButton.setText("Update");
                actionButton.setOnClickListener(view -> {
                    // The listing is keyed by this app's package name. The market scheme is tried
                    // first, and the web page opens only when no activity can handle that scheme.
                    String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        // No store app installed: fall back to the web listing
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                });


                break;
            default:

        }



    }





    @Override
    protected void onResume() {
        super.onResume();

    }

}
