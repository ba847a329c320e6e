/*
 * Shows one pre-release read from local storage as a JSON string under the key preRelease, and
 * adapts the screen to the viewer. The owner, matched by userId against the current user, sees the
 * upload button; everyone else sees the pre-order button, which sends users with a null object id
 * to sign-up and others to PreorderDialog. The pre-order count is loaded on creation and loaded
 * again whenever that dialog is dismissed. The upload button passes the pre-release id, name and
 * image to UploadAlbumActivity as extras and closes this screen.
 */
package com.brabenia.streampat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.dialogs.PreorderDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Shows the pre-release the adapters stored as "preRelease": listeners pre-order it, its artist uploads it. */
public class ViewPreorderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used both for the stored pre-release and for the count query's answer.
     */
    private JsonParser parser = new JsonParser();
    /**
     * Parsed once in onCreate, then read by the count query, the pre-order dialog and the upload
     * extras.
     */
    private JsonObject preRelease;
    private TextView preorders_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_preorder);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The stored object is cast to String, so an entry must have been saved under this key
        // before the screen opens.
        preRelease = parser.parse((String) FileStorage.loadObject(this, "preRelease")).getAsJsonObject();

        ((TextView) findViewById(R.id.title_tv)).setText(AppUtils.getJsonString("projectName", preRelease));
        ((TextView) findViewById(R.id.artist_tv)).setText(AppUtils.getJsonString("fullName", preRelease));
        ((TextView) findViewById(R.id.price_tv)).setText("Price: KES " + AppUtils.getJsonString("price", preRelease));
        // releaseDate must match yyyy-MM-dd HH:mm:ss; it is shown as weekday, day, month name and
        // year, and a value that does not match throws ParseException and leaves the label as laid
        // out.
        try {
            ((TextView) findViewById(R.id.release_tv)).setText("Launch Date: " + DateFormat.format("EEE, d MMM yyyy",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(AppUtils.getJsonString("releaseDate", preRelease))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An IllegalArgumentException from the image load is ignored, leaving the image view as
        // laid out.
        try {
            Picasso.get().load("https://cdn.example/app_reloaded/prerelease_images/" + AppUtils.getJsonString("image", preRelease))
                    .into((ImageView) findViewById(R.id.image_iv));
        } catch (IllegalArgumentException ignored) {
        }

        preorders_tv = findViewById(R.id.preorders_tv);
        // equals(null) is false, so a viewer with no object id is treated as a non-owner.
        boolean isOwner = AppUtils.getJsonString("userId", preRelease).equals(User.getCurrentUser().getObjectId());
        findViewById(R.id.preorder_btn).setVisibility(isOwner ? View.GONE : View.VISIBLE);
        findViewById(R.id.upload_btn).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(R.id.preorder_btn).setOnClickListener(this);
        findViewById(R.id.upload_btn).setOnClickListener(this);
        loadPreorderCount();
    }

    /**
     * The pre-release id is read from the preorderId field and matched against the prereleaseId
     * column; a non-zero error code leaves the label unchanged, and an unreadable answer is shown
     * raw in an error dialog.
     */
    private void loadPreorderCount() {
        DatabaseRequests.query(this, "SELECT COUNT(*) AS count FROM Preorders WHERE prereleaseId = '"
                + SqlEscaper.escape(AppUtils.getJsonString("preorderId", preRelease)) + "'", (result, code) -> {
            try {
                JsonObject jsonObject = parser.parse(result).getAsJsonObject();
                if (jsonObject.get("error").getAsInt() == 0) {
                    preorders_tv.setText("Preorders: " + jsonObject.getAsJsonArray("object").get(0).getAsJsonObject().get("count").getAsInt());
                }
            } catch (RuntimeException e) {
                AppUtils.showErrorDialog("Error", result, this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preorder_btn) {
            // A null object id stands for a signed-out user; SignUpDialog is started as an
            // activity.
            if (User.getCurrentUser().getObjectId() == null) {
                AppUtils.startActivity(this, SignUpDialog.class);
            } else {
                Dialog dialog = new PreorderDialog(this, preRelease);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reloading on dismiss shows a pre-order made in the dialog without reopening the
                // screen.
                dialog.setOnDismissListener(d -> loadPreorderCount());
                dialog.show();
            }
        } else if (v.getId() == R.id.upload_btn) {
            // The pre-release id, name and image go to the album upload screen as extras, and this
            // screen then closes so back does not return to it.
            Intent intent = new Intent(this, UploadAlbumActivity.class);
            intent.putExtra("prereleaseId", AppUtils.getJsonString("preorderId", preRelease));
            intent.putExtra("projectName", AppUtils.getJsonString("projectName", preRelease));
            intent.putExtra("image", AppUtils.getJsonString("image", preRelease));
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
