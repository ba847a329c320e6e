/*
 * Lets the signed-in user edit name, email, bio, thank-you message, playlist visibility and
 * profile picture. onCreate fills the form from User.getCurrentUser and keeps the loaded values as
 * the baseline for spotting edits. The save menu item uploads a newly cropped picture and, if any
 * field differs, updates the Users row and then refreshes the cached user before closing. The
 * picture flow runs from the image tap to the Pix picker, then to a square cropper, and ends in
 * mMediaUri. The Up arrow asks for confirmation only when fields differ from the baseline.
 */
package com.brabenia.streampat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.dialogs.ChangeUsernameDialog;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code handed to Pix through its options and matched in onActivityResult.
     */
    private static final int CHOOSE_PHOTO_REQUEST = 1001;
    /**
     * Static Gson parser shared by the refresh callback.
     */
    private static JsonParser parser = new JsonParser();
    private EditText  bio_et,  thank_you_et, email_et, full_name_et;
    /**
     * The new* fields hold escaped form values, recomputed each time a menu item is selected.
     */
    private String newBio, newEmail,
            newFullName, newThankYouMessage, newPublicPlaylist, profilePicture, fileStrings, fileStringsTiny;
    /**
     * Null until a picture is picked and cropped; a non-null value at save time triggers
     * uploadProfilePicture.
     */
    private Uri mMediaUri;

    private ProgressBar progress;
    private ImageView prof_pic_iv;
    private LinearLayout change_username_layout;
    /**
     * Values loaded in onCreate, used as the baseline when deciding whether anything changed.
     */
    private String username = "", bio = "", email = "", thankYouMessage="", fullName="", lastName ="", locale = "";
    private TinyDB tinyDB;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private Switch public_profile_switch;
    private String publicPlaylist="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tinyDB = new TinyDB(this);
        email_et = findViewById(R.id.email_et);
        full_name_et = findViewById(R.id.full_name_et);
        progress = findViewById(R.id.progress);

        prof_pic_iv = findViewById(R.id.prof_pic_iv);
        bio_et = findViewById(R.id.bio_et);
        thank_you_et = findViewById(R.id.thank_you_et);
        public_profile_switch = findViewById(R.id.public_profile_switch);
        change_username_layout = findViewById(R.id.change_username_layout);
        change_username_layout.setOnClickListener(this);
        prof_pic_iv.setOnClickListener(this);


        email_et.setText(User.getCurrentUser().getEmail());
        full_name_et.setText(User.getCurrentUser().getString("fullName"));





        // Baseline values captured before any editing happens.
        fullName = User.getCurrentUser().getString("fullName");
        email = User.getCurrentUser().getEmail();
        bio = User.getCurrentUser().getBio();
        thankYouMessage = User.getCurrentUser().getString("thankYouMessage");
        publicPlaylist = User.getCurrentUser().getString("publicPlaylist");
        profilePicture = User.getCurrentUser().getProfilePicture();
        // Picasso loads the picture only for a non-empty URL, showing the placeholder meanwhile;
        // otherwise the layout's default image stays.
        if(!profilePicture.isEmpty())
            Picasso.get().load(profilePicture).placeholder(R.drawable.profile_picture).into(prof_pic_iv);


        // These later setText calls decide what the form shows, reading each field by its key.
        full_name_et.setText(User.getCurrentUser().getString("fullName"));
        bio_et.setText(User.getCurrentUser().getString("bio"));
        thank_you_et.setText(User.getCurrentUser().getString("thankYouMessage"));
        email_et.setText(User.getCurrentUser().getString("email"));

        // Visibility is stored as the string "1" or "0"; only exactly "1" turns the switch on.
        public_profile_switch.setChecked(publicPlaylist.equals("1"));



    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The comparison uses the escaped text, so it matches the baseline whenever escaping
        // leaves the text unchanged.
        newEmail = SqlEscaper.escape(email_et.getText().toString().trim());
        newFullName = SqlEscaper.escape(full_name_et.getText().toString().trim());
        newBio = SqlEscaper.escape(bio_et.getText().toString().trim());
        newThankYouMessage = SqlEscaper.escape(thank_you_et.getText().toString().trim());
        // Maps the switch to the same "1"/"0" form used by the stored value.
        newPublicPlaylist = public_profile_switch.isChecked()?"1":"0";
        // A newly picked picture is not part of this check, so Up with only a picture change
        // closes without asking.
        boolean isSomethingChanged = !newEmail.equals(email) || !newFullName.equals(fullName) || !newBio.equals(bio)  ||
                !newThankYouMessage.equals(thankYouMessage) || ! newPublicPlaylist.equals(publicPlaylist);

        switch (item.getItemId()) {
            case android.R.id.home:
                if(!isSomethingChanged)
                    finish();
                else {
                    // Confirming closes the screen and drops edits; Cancel keeps it open.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Close?");
                    alert.setMessage("All unsaved changes will be lost");
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, null);
                    alert.create().show();
                }
                break;
            case R.id.action_save_settings:
                // The picture upload starts independently of the field update; its success handler
                // restarts MainActivity with a cleared task.
                if(mMediaUri!=null) {
                    progress.setVisibility(View.VISIBLE);
                    uploadProfilePicture(progress, mMediaUri, this);
                }
                if(isSomethingChanged){
                    progress.setVisibility(View.VISIBLE);
                    // Built from the escaped values and limited to the current user's row by
                    // object id.
                    String query = "Users SET  fullName = '"+newFullName+"', email = '"+newEmail+"',  bio = '"+newBio+"', thankYouMessage = '"+newThankYouMessage+"' , " +
                            "publicPlaylist = '"+newPublicPlaylist+"' WHERE Users.userId = '"+User.getCurrentUser().getObjectId()+"'";
                    DatabaseRequests.update(this,
                            query,
                            new ResultCallback() {
                                @Override
                                public void onResult(String result, int code) {
                                    // Code 1 means the update succeeded; the cached user is then
                                    // refreshed so later reads see the new values, and the screen
                                    // closes only when the refresh reply has error 0.
                                    if(code==1){

                                        AppUtils.refreshCurrentUser(EditProfileActivity.this, new ResultCallback() {
                                            @Override
                                            public void onResult(String response, int code) {
                                                progress.setVisibility(View.GONE);
                                                try {
                                                    JsonObject obj = parser.parse(response).getAsJsonObject();

                                                    int error = obj.get("error").getAsInt();
                                                    if (error == 0) {
                                                        AppUtils.showLongToast(EditProfileActivity.this, "Changes saved successfully");
                                                        finish();
                                                    } else if (error == 1)
                                                        AppUtils.showErrorDialog("Error", response, EditProfileActivity.this);
                                                }catch(JsonSyntaxException e){
                                                    // A reply that is not valid JSON is shown as-is.
                                                    AppUtils.showErrorDialog("Error", response, EditProfileActivity.this);
                                                }
                                            }
                                        });

                                    }else {
                                        // A failed update shows the returned text with an empty
                                        // title.
                                        AppUtils.showErrorDialog("", result, EditProfileActivity.this);
                                    }
                                }
                            });
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);


        // OK results are dispatched by request code; a cancel leaves everything unchanged; code
        // 204 from the cropper is its error result.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case CHOOSE_PHOTO_REQUEST:
                    if (dataIntent == null) {
                        AppUtils.showLongToast(EditProfileActivity.this, (String) getText(R.string.general_error));
                    } else {


                        // Pix returns file paths under IMAGE_RESULTS; the loop keeps the last one,
                        // and with a count of 1 that is the only one.
                        ArrayList<String> returnValue = dataIntent.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                        for (String toUpload : returnValue) {
                            mMediaUri = Uri.fromFile(new File(toUpload));
                        }
                        // The cropped result comes back under request code 203.
                        startCropper(mMediaUri, this);
                    }
                    break;
                // 203: result of the crop activity
                case 203:
                    // The cropped file's URI replaces the picked one and is shown at once.
                    mMediaUri = CropImage.getActivityResult(dataIntent).getUri();
                    prof_pic_iv.setImageURI(mMediaUri);
                    break;
            }
        // If  result code is RESULT_CANCELED
        else if (resultCode == Activity.RESULT_CANCELED) {
            // nothing picked or cropped: the screen and its unsaved edits stay

        }
        // The crop activity reported an error
        else if (requestCode == 203 && resultCode == 204) {
            CropImage.getActivityResult(dataIntent).getError();
        }
        else {
            // Any other result code gets the general error toast.
            AppUtils.showLongToast(EditProfileActivity.this, (String) getText(R.string.general_error));
        }

    }

    /*
        Opens the image cropper for the picked picture.
     */
    public void startCropper(Uri inputPic, Activity context) {

        CropImage.ActivityBuilder builder = CropImage.activity(inputPic);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setFixAspectRatio(true);
        // A 400:400 ratio with a fixed aspect ratio forces a square crop.
        builder.setAspectRatio(400, 400);
        builder.setAllowRotation(true);
        builder.setCropShape(CropImageView.CropShape.RECTANGLE);

        builder.start(context);
    }



    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.change_username_layout:
                // Shows the username dialog without a title bar.
                Dialog dialog = new ChangeUsernameDialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

                break;
            case R.id.prof_pic_iv:
                // Pix is limited to one image with the rear camera and portrait orientation,
                // storing captures under the given path; its result returns with
                // CHOOSE_PHOTO_REQUEST.
                Options options = Options.init();
                options.setRequestCode(CHOOSE_PHOTO_REQUEST);
                options.setCount(1);
                options.setFrontfacing(false);
                options.setExcludeVideos(false);
                options.setVideoDurationLimitinSeconds(30);
                options.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                options.setPath("/PhotoPicks/images");
                Pix.start(this, options);
                break;
            case R.id.email_label:
                email_et.requestFocus();
                break;
        }
    }


    /**
     * Encodes the cropped picture twice and POSTs the user id with both strings as form fields,
     * through a Volley stack whose connections TlsConnections opens with a bundled certificate
     * resource.
     */
    public void uploadProfilePicture(ProgressBar progress, Uri uri, Context context){


        progress.setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder();

        File imageFile = new File(uri.getPath());
        String fileString = AppUtils.encodeScaledFileToBase64(imageFile, 60, 300);
        String fileStringTiny = AppUtils.encodeScaledFileToBase64(imageFile, 30, 100);
        // The comma prefixes are removed by substring(1), so each field holds one bare encoding.
        builder.append(",").append(fileStringTiny);
        fileStrings = "," + fileString;

        fileStrings =  fileStrings.substring(1);
        fileStringsTiny = builder.toString();
        fileStringsTiny =  fileStringsTiny.substring(1);


        String url = "https://media-host.example/app_reloaded/upload_file.php";


        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                HttpsURLConnection connection = null;
                try {
                    // The url argument is not used; every connection goes to the fixed upload
                    // endpoint.
                    connection = TlsConnections.openConnection("https://media-host.example/app_reloaded/upload_file.php", context, R.raw.infosylum_cert, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return connection;
            }
        };


        Request<String> request = new StringRequest(Request.Method.POST,
                url,

                new Response.Listener<String>() {

                    public void onResponse(String response) {
                        progress.setVisibility(View.GONE);
                        try {
                            // Success only needs a JSON reply with a "message" key; a missing key
                            // or bad JSON shows the exception in a dialog.
                            JSONObject obj = new JSONObject(response);

                            obj.getString("message");
                            AppUtils.showShortToast(context, "Image uploaded successfully!");
                            // Clearing the task closes this screen and starts MainActivity fresh.
                            AppUtils.startActivityClearTask(context, MainActivity.class);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showErrorDialog("Error1", e.toString(), context);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures, HTTP errors and timeouts end here.
                progress.setVisibility(View.GONE);
                AppUtils.showErrorDialog("Error", String.valueOf(error), context);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Volley calls getParams when the request is sent, so these fields already hold
                // the encodings made above.
                params.put("userId",  User.getCurrentUser().getObjectId());
                params.put("fileStrings", fileStrings);
                params.put("fileStringsTiny", fileStringsTiny);



                return params;
            }
        };
        // Each attempt may take up to 40 seconds, with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // A new request queue is built per upload so the custom connection stack is used.
        com.android.volley.toolbox.Volley.newRequestQueue(context, hurlStack).add(request);



    }


}
