/*
 * Edits the stored details of one track and can replace its cover art. onCreate reads the track
 * saved in TinyDB under "songToEdit", fills the form and shows the current art through Universal
 * Image Loader, while the genre tag view keeps genreList in step with the chosen tags. Tapping the
 * art asks for storage permissions through Dexter, opens an image picker, then the cropper, and
 * keeps the result in mMediaUri. The post button checks the form, updates the Music row, rewrites
 * the Genres rows for the track, and uploads the cropped art when one was chosen.
 */
package com.brabenia.streampat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.dialogs.PayForUploadDialog;
import com.brabenia.streampat.image.ProgressImageListener;
import com.skyhope.materialtagview.TagView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class EditMetadataActivity extends AppCompatActivity implements View.OnClickListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_PERMISSIONS_PHOTO = 1003;
    /**
     * Request code given to startActivityForResult by pickImage and matched in onActivityResult;
     * the cropper reports back under 203 instead.
     */
    private static final int CHOOSE_PHOTO_REQUEST = 1001;
    private TinyDB tinyDB;
    private SpinKitView spin_kit;
    private EditText song_name_et, album_et, details_et, lyrics_et, bpm_et;
    private ImageView cover_art_iv, add_photo_iv;
    private TextView audio_file_tv;
    TagView genreTagView;

    /**
     * Gson parser reused by the cover upload's response handler.
     */
    private JsonParser parser = new JsonParser();
    private String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/SampleTracks/";
    private Handler mHandler = new Handler();
    /**
     * fileStrings and fileStringsTiny are filled by uploadCoverArt with the two base64 encodings
     * of the chosen image.
     */
    private String audioPath, genres, trackName, album, bpm, lyrics, details, fileStrings, fileStringsTiny;
    /**
     * Null until an image is picked; set first to the picker's URI, then replaced by the cropped
     * file's URI, and a non-null value at post time triggers the cover upload.
     */
    private Uri mMediaUri;
    private Button post_btn;
    private TextView instrumental_tv;

    /**
     * Track being edited; its media id selects the Music row, the Genres rows and the upload
     * target.
     */
    private MediaTrack mediaMetadata;
    /**
     * Lowercase genre names mirrored from the tag view; joined with commas for the genre column
     * and inserted as one Genres row each.
     */
    private ArrayList<String> genreList = new ArrayList<>();

    private PayForUploadDialog payForUploadDialog;

    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_metadata);
        tinyDB = new TinyDB(this);
            // The caller must store the track under this key before starting the activity, since
            // the form below is filled from it.
            mediaMetadata = (MediaTrack) tinyDB.getObject("songToEdit", MediaTrack.class);

        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        animateFirstListener = new ProgressImageListener();

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();


        // The same drawable serves while loading, for an empty URI and on failure, so the cover
        // slot always shows an image.
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();


        post_btn = findViewById(R.id.post_btn);
        song_name_et = findViewById(R.id.song_name_et);
        album_et = findViewById(R.id.album_et);
        details_et = findViewById(R.id.details_et);
        lyrics_et = findViewById(R.id.lyrics_et);
        instrumental_tv = findViewById(R.id.instrumental_tv);
        bpm_et = findViewById(R.id.bpm_et);
        spin_kit = findViewById(R.id.spin_kit);
        cover_art_iv = findViewById(R.id.cover_art_iv);
        add_photo_iv = findViewById(R.id.add_photo_iv);
        audio_file_tv = findViewById(R.id.audio_file_tv);
        post_btn.setOnClickListener(this);
        cover_art_iv.setOnClickListener(this);
              add_photo_iv.setOnClickListener(this);
        genreTagView = findViewById(R.id.tag_view);
        // A comma in the typed text splits it into separate tags, and at most four tags may be
        // chosen.
        genreTagView.addTagSeparator(com.skyhope.materialtagview.enums.TagSeparator.COMMA_SEPARATOR);
        genreTagView.addTagLimit(4);
        genreTagView.initTagListener(new com.skyhope.materialtagview.interfaces.TagItemListener() {
            @Override
            public void onGetRemovedItem(com.skyhope.materialtagview.model.TagModel tagItem) {
                // Lowercased to match how tags are stored on add, so removing "Rock" removes
                // "rock".
                genreList.remove(tagItem.getTagText().toLowerCase());
            }

            @Override
            public void onGetAddedItem(com.skyhope.materialtagview.model.TagModel tagItem) {
                // The lowercase check keeps "Pop" and "pop" from becoming two entries.
                if(!genreList.contains(tagItem.getTagText().toLowerCase()))
                    genreList.add(tagItem.getTagText().toLowerCase());
            }
        });



        genreTagView.setTagList(getResources().getStringArray(R.array.genres));



        song_name_et.setText(mediaMetadata.getMediaTitle());
        album_et.setText(mediaMetadata.getMediaAlbum());
        details_et.setText(mediaMetadata.getDetails());
        lyrics_et.setText(mediaMetadata.getLyrics());
        // BPM is read as a number, so it is converted for display; a 0 shows as "0".
        bpm_et.setText(String.valueOf(mediaMetadata.getBPM()));

        // Loads the stored art URL with the caching options above; the placeholder shows if the
        // URL is empty or loading fails.
        imageLoader.displayImage(mediaMetadata.getMediaArt(), cover_art_iv, options, animateFirstListener);





    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow closes the screen at once; edits in the form are not saved.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cover_art_iv:
            case R.id.add_photo_iv:
                // Both the art and the add-photo icon open the picker, but only once both storage
                // permissions are granted; on denial nothing happens, and the rationale callback
                // does nothing.
                Dexter.withActivity(this)
                        .withPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

                        .withListener(new MultiplePermissionsListener() {
                            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    pickImage();
                                }
                            }
                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
                        }).check();
                break;
            case R.id.post_btn:
                // Trimming makes a whitespace-only title count as empty.
                trackName = song_name_et.getText().toString().trim();
                album = album_et.getText().toString().trim();
                lyrics = lyrics_et.getText().toString().trim();
                details = details_et.getText().toString().trim();
                bpm = bpm_et.getText().toString().trim();

                // A title and at least one genre are required; missing lyrics get their own
                // message.
                if(trackName.isEmpty() || genreList.isEmpty()){
                    AppUtils.showErrorDialog( "Error", "Please fill out all the required fields", this);
                }else if(lyrics.isEmpty()){
                    AppUtils.showErrorDialog( "Please upload the lyrics." ,"Lyrics are an important part of our brand so we require every uploader to include lyrics.", this);
                }else{






                    // The spinner shows and the button stays disabled until the update callback
                    // answers, so a second tap cannot send a second update.
                    spin_kit.setVisibility(View.VISIBLE);
                    post_btn.setEnabled(false);
                    // Each user value passes through SqlEscaper before being put between quotes;
                    // genres are joined with commas, e.g. ["rock","pop"] becomes 'rock,pop', and
                    // the row is chosen by the track's media id.
                    String query = "Music SET title = '"+SqlEscaper.escape(trackName)+"', album = '"+SqlEscaper.escape(album)+"', bpm = '"
                            +SqlEscaper.escape(bpm)+"', details = '"+SqlEscaper.escape(details)+"', lyrics = '"+SqlEscaper.escape(lyrics)+"', genre = '"+SqlEscaper.escape(String.join(",", genreList))+"' WHERE musicId = '"+mediaMetadata.getMediaId()+"' ";

                    // Result code 1 means the update succeeded; any other code shows the returned
                    // text in an error dialog.
                    DatabaseRequests.update(this, query, (result, code) -> {

                        spin_kit.setVisibility(View.GONE);
                        post_btn.setEnabled(true);
                        if (code == 1) AppUtils.showShortToast(this, "Song updated successfully!");
                        else AppUtils.showErrorDialog("Error", result, this);


                    });
                    // Genres are rewritten by deleting every row for the track and then, from the
                    // delete's callback, inserting one row per genre, so the new rows are never
                    // hit by the delete; this chain runs alongside the Music update, not after it.
                    DatabaseRequests.query(this, "DELETE FROM Genres WHERE musicId = ?", (result, code) -> {
                        for (String genre : genreList)
                            DatabaseRequests.insert(this, "INSERT INTO Genres (genreName, musicId) VALUES (?, ?)", null, genre, mediaMetadata.getMediaId());
                    }, mediaMetadata.getMediaId());




                // The cover upload runs only when a cropped image exists, alongside the metadata
                // update; its success handler restarts MainActivity with a cleared task.
                if(mMediaUri!=null)
                    uploadCoverArt(spin_kit, mMediaUri, this);
                }



                break;

        }
    }
    private void pickImage() {
        // ACTION_GET_CONTENT with an image type lets any installed picker return an image URI.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            // 203: result of the crop activity
            if (requestCode == 203) {
                // The cropped file's URI replaces the picked one; uploadCoverArt later reads it as
                // a file path.
                mMediaUri = CropImage.getActivityResult(intent).getUri();
                cover_art_iv.setImageURI(mMediaUri);
            }
            else if (requestCode == CHOOSE_PHOTO_REQUEST) {
                if (intent == null) {
                    AppUtils.showLongToast(this , (String) this.getText(R.string.general_error));
                }
                else {

                    mMediaUri = intent.getData();
                    // Hides the add-photo icon once an image has been chosen.
                    add_photo_iv.setVisibility(View.GONE);

                }
                // Sends the picked image to the cropper, whose result returns under request code
                // 203.
                startCropper();

            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    private void startCropper() {
        CropImage.ActivityBuilder builder = CropImage.activity(mMediaUri);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setFixAspectRatio(true);
        // Fixed 200:190 aspect ratio, e.g. a crop 400 px wide is 380 px tall.
        builder.setAspectRatio(200, 190);

        builder.setAutoZoomEnabled(true);
        builder.setAllowRotation(true);
        builder.setCropShape(CropImageView.CropShape.RECTANGLE);

        builder.start(this);
    }


    /**
     * Encodes the cropped image and POSTs it with the track id as form fields, through a Volley
     * stack whose connections are opened by TlsConnections with a bundled certificate resource; on
     * success it shows a toast and restarts MainActivity with a cleared task.
     */
    public void uploadCoverArt(SpinKitView spin_kit, Uri uri, Context context){


        spin_kit.setVisibility(View.VISIBLE);
        StringBuilder builder = new StringBuilder();

        // Taking uri.getPath as a file path fits the file URI the cropper returns.
        File imageFile = new File(uri.getPath());
        String fileString = AppUtils.encodeScaledFileToBase64(imageFile, 60, 300);
        String fileStringTiny = AppUtils.encodeScaledFileToBase64(imageFile, 30, 100);
        // The leading comma added here and below is cut off by substring(1), so each string ends
        // up holding just its single encoding.
        builder.append(",").append(fileStringTiny);
        fileStrings = "," + fileString;

        fileStrings =  fileStrings.substring(1);
        fileStringsTiny = builder.toString();
        fileStringsTiny =  fileStringsTiny.substring(1);


        String url = "https://media-host.example/app_reloaded/upload_song_pic.php";


        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                HttpsURLConnection connection = null;
                try {
                    // The url argument is not used; every connection goes to the fixed upload
                    // endpoint with the bundled certificate resource.
                    connection = TlsConnections.openConnection("https://media-host.example/app_reloaded/upload_song_pic.php", context, R.raw.infosylum_cert, false);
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
                        spin_kit.setVisibility(View.GONE);
                        try {
                            // The reply must be JSON with an integer "error"; 0 counts as success,
                            // any other value only hides the spinner.
                            JsonObject obj = parser.parse(response).getAsJsonObject();
                            int error = obj.get("error").getAsInt();
                            if(error == 0){
                                obj.getAsJsonArray("object");


                                AppUtils.showShortToast(context,"Image uploaded successfully!");
                                // Clearing the task closes this screen and returns to a fresh
                                // MainActivity.
                                AppUtils.startActivityClearTask(context, MainActivity.class);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Malformed JSON or a missing "error" field shows the exception text
                            // followed by the raw reply.
                            AppUtils.showErrorDialog("Error1", e.toString() + response, context);
                        }
                    }
                }, error -> {

            spin_kit.setVisibility(View.GONE);
            // Network failures, HTTP errors and timeouts end here.
            AppUtils.showErrorDialog("Error", String.valueOf(error), context);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The track id is always sent; the image fields are added only when a cropped
                // image exists.
                params.put("musicId",  mediaMetadata.getMediaId());

                if(mMediaUri!=null)
                {
                    // posterImage carries the whole cropped file, unscaled, as base64.
                    params.put("posterImage", ""+encodeImageToBase64(mMediaUri));
                    // posterImageSmall comes from loading the image scaled, shrinking it to a
                    // maximum of 300 and encoding that bitmap as base64.
                    params.put("posterImageSmall", ""+ AppUtils.encodeBitmapToBase64(AppUtils.scaleBitmapToMax(AppUtils.loadScaledBitmap(EditMetadataActivity.this,mMediaUri),300)));
                }

                return params;
            }
        };
        // Each attempt may take up to 40 seconds, with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // A new request queue is built for every upload so it uses the custom connection stack.
        com.android.volley.toolbox.Volley.newRequestQueue(context, hurlStack).add(request);



    }


    /**
     * Reads the file at the URI's path and encodes its full contents without scaling.
     */
    private String encodeImageToBase64(Uri uri) {
        File imageFile = new File(uri.getPath());
        return AppUtils.encodeFileToBase64(imageFile);
    }









}
