/*
 * Uploads one song in a fixed order: pick a file, check the title and file, accept the upload
 * dialog, convert to mp3 off the main thread when needed, send the bytes, then write the database
 * rows. The picked file and its length in seconds, set in onActivityResult, are the state the
 * later steps read. Conversion and the HTTP upload run in an AsyncJob background task, and
 * saveTrack then runs on the main thread with the server's answer. saveTrack chains the Music
 * insert, the Genres insert, the hasUploaded update and a user refresh before PreviewLauncher
 * runs; each failure before the Music row exists re-enables the button and shows the message.
 */
package com.brabenia.streampat.activity;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.arasthel.asyncjob.AsyncJob;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.dialogs.PayForUploadDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.nononsenseapps.FilePickerUtils;
import com.brabenia.streampat.nononsenseapps.FilePickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Uploads one song as a single (no collection), then opens the song previews through PreviewLauncher. */
public class UploadTrackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to recognize the picker's answer.
     */
    private static final int CHOOSE_AUDIO_REQUEST = 1002;
    private EditText song_name_et, lyrics_et;
    private Spinner genre_spinner;
    private TextView audio_file_tv;
    private Button upload_btn;
    private SpinKitView spin_kit;
    /**
     * Stays null until a file is picked; the upload button stops with an error while it is null.
     */
    private File fileToUpload;
    /**
     * Length of the picked file in whole seconds, 0 when the metadata cannot be read; it fills
     * both duration columns of the Music row.
     */
    private int duration;
    private JsonParser parser = new JsonParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_track);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        song_name_et = findViewById(R.id.song_name_et);
        lyrics_et = findViewById(R.id.lyrics_et);
        genre_spinner = findViewById(R.id.genre_spinner);
        audio_file_tv = findViewById(R.id.audio_file_tv);
        upload_btn = findViewById(R.id.upload_btn);
        spin_kit = findViewById(R.id.spin_kit);
        findViewById(R.id.attach_file_btn).setOnClickListener(this);
        upload_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.attach_file_btn) {
            Intent intent = new Intent(this, FilePickerActivity.class);
            // The picker is limited to one file, cannot create folders and starts at the external
            // storage root.
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
            intent.putExtra("nononsense.intent.MODE", 0);
            intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
            startActivityForResult(intent, CHOOSE_AUDIO_REQUEST);
        } else if (v.getId() == R.id.upload_btn) {
            String title = song_name_et.getText().toString().trim();
            if (title.isEmpty()) {
                AppUtils.showErrorDialog("Error", "Please enter the song title.", this);
            } else if (fileToUpload == null) {
                AppUtils.showErrorDialog("Error", "Please choose the audio file.", this);
            } else {
                PayForUploadDialog payForUploadDialog = new PayForUploadDialog(this);
                payForUploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                payForUploadDialog.setOnDismissListener(dialog -> {
                    if (payForUploadDialog.copyrightAccepted) upload(title);
                });
                payForUploadDialog.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The URI list is fetched twice from the same intent, once to check that it is not empty
        // and once to take its first entry.
        if (requestCode == CHOOSE_AUDIO_REQUEST && resultCode == RESULT_OK && !FilePickerUtils.getUrisFromIntent(intent).isEmpty()) {
            Uri uri = FilePickerUtils.getUrisFromIntent(intent).get(0);
            fileToUpload = FilePickerUtils.getFileFromUri(uri);
            audio_file_tv.setText(fileToUpload.getName());
            // Reset first, so a file whose duration cannot be read does not keep the previous
            // file's value.
            duration = 0;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(fileToUpload.getPath());
                // The metadata gives milliseconds as text and integer division drops the
                // remainder, e.g. 215840 becomes 215; a missing value makes parseLong throw
                // NumberFormatException, caught below with duration left at 0.
                duration = (int) (Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file and the stored name are captured on the main thread before the background job
     * starts, so picking another file during the upload does not change what is sent.
     */
    private void upload(String title) {
        upload_btn.setEnabled(false);
        spin_kit.setVisibility(View.VISIBLE);
        // The stored name is the current milliseconds plus .mp3; it becomes the multipart filename
        // and the source and preview columns, and later finds the new row for the Genres insert.
        String source = System.currentTimeMillis() + ".mp3";
        File file = fileToUpload;
        AsyncJob.doInBackground(() -> {
            File mp3 = file;
            // Non-mp3 input is converted into the cache directory under the stored name, dropping
            // video and writing 44.1 kHz stereo at 192 kbit/s, with -y overwriting any existing
            // file; a non-zero return code marks the conversion as failed.
            if (!AppUtils.getFileExtension(file.getName()).equalsIgnoreCase("mp3")) {
                mp3 = new File(getCacheDir(), source);
                if (FFmpeg.execute("-y -i \"" + file.getPath() + "\" -vn -ar 44100 -ac 2 -b:a 192k \"" + mp3.getPath() + "\"") != 0) mp3 = null;
            }
            // Both failure paths produce plain text, which fails the JSON check in saveTrack and
            // is then shown in the error dialog.
            String response = mp3 == null ? "Could not convert " + file.getName() + " to mp3" : uploadTrack(mp3, source);
            // Views may only be touched on the main thread, so the result is handed back there.
            AsyncJob.doOnMainThread(() -> saveTrack(title, source, response));
        });
    }

    /** Sends the file to upload_track.php as multipart form data, under the name it is stored as. */
    private String uploadTrack(File file, String source) {
        // The boundary separates the single file part; the closing delimiter written below adds
        // the trailing dashes.
        String boundary = "*****";
        try {
            // Opened through TlsConnections with the raw certificate resource bundled in the app.
            HttpURLConnection connection = TlsConnections.openConnection("https://streaming.example/app_reloaded/upload_track.php", this, R.raw.infosylum_cert, false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The part header, the raw file bytes and the closing boundary are written in that
            // order, and the stream is closed before the response is read.
            try (DataOutputStream request = new DataOutputStream(connection.getOutputStream())) {
                request.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"" + source + "\"\r\n\r\n");
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, request);
                }
                request.writeBytes("\r\n--" + boundary + "--\r\n");
            }
            // The whole body is read as UTF-8 text and returned for saveTrack to parse.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any exception, including the IOException getInputStream throws for an HTTP error
            // status, becomes its toString text, which later fails the JSON check.
            return e.toString();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies 8192 bytes per pass until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /** Saves the uploaded file as the user's single (Music row without a collection) with its genre. */
    private void saveTrack(String title, String source, String response) {
        boolean uploaded;
        try {
            // The upload counts as done only when the server's JSON has error 0; any other answer,
            // plain text included, counts as failure.
            uploaded = parser.parse(response).getAsJsonObject().get("error").getAsInt() == 0;
        } catch (RuntimeException e) {
            uploaded = false;
        }
        if (!uploaded) {
            spin_kit.setVisibility(View.GONE);
            upload_btn.setEnabled(true);
            AppUtils.showErrorDialog("Upload failed", response, this);
            return;
        }
        String userId = SqlEscaper.escape(User.getCurrentUser().getObjectId());
        // The genre is stored in lower case, e.g. Hip Hop becomes hip hop, and the same text goes
        // into both the Music and Genres rows.
        String genre = SqlEscaper.escape(genre_spinner.getSelectedItem().toString().toLowerCase());
        // preview and source name the same file, and previewDuration is capped at 30 seconds, e.g.
        // 215 gives 30 and 20 gives 20.
        String sql = "INSERT INTO Music (ownerId, title, genre, source, preview, lyrics, duration, previewDuration) VALUES ('" + userId + "', '"
                + SqlEscaper.escape(title) + "', '" + genre + "', '" + source + "', '" + source + "', '"
                + SqlEscaper.escape(lyrics_et.getText().toString().trim()) + "', " + duration + ", " + Math.min(30, duration) + ")";
        DatabaseRequests.insert(this, sql, (result, code) -> {
            // Only a code of 1 continues; on failure the button is enabled again so the user can
            // retry.
            if (code != 1) {
                spin_kit.setVisibility(View.GONE);
                upload_btn.setEnabled(true);
                AppUtils.showErrorDialog("Error", result, this);
                return;
            }
            // The new row's musicId is found by its source name, so the stored name has to be
            // unique; the Genres insert, the hasUploaded update and the refresh each start in the
            // previous step's callback, and PreviewLauncher runs last on the main thread.
            DatabaseRequests.insert(this, "INSERT INTO Genres (genreName, musicId) SELECT '" + genre + "', musicId FROM Music WHERE source = '" + source + "'", (result1, code1) ->
                    DatabaseRequests.update(this, "Users SET hasUploaded = 1 WHERE userId = '" + userId + "'", (result2, code2) ->
                            AppUtils.refreshCurrentUser(this, (result3, code3) -> runOnUiThread(new PreviewLauncher(this)))));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
