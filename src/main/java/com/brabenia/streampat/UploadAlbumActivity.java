package com.brabenia.streampat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.arasthel.asyncjob.AsyncJob;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.dialogs.PayForUploadDialog;
import com.brabenia.streampat.dialogs.ProgressLogDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.nononsenseapps.FilePickerUtils;
import com.brabenia.streampat.nononsenseapps.FilePickerActivity;
import com.skyhope.materialtagview.TagView;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the click listener for the add-song button, both cover image views and the date and
 * time rows, and as the checked-change listener for both radio groups.
 */
public class UploadAlbumActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request code for the cover image picker. onActivityResult also matches the literal codes
     * 1002 for a song's main audio, 1003 for its instrumental, 1004 for its acapella and 203 for
     * the crop result.
     */
    private static final int CHOOSE_PHOTO_REQUEST = 1001;
    private static final int REQUEST_PERMISSIONS_PHOTO = 1003;
    private ImageView cover_art_iv, add_photo_iv;
    private LinearLayout price_layout, time_layout, date_layout, release_date_layout;
    private TextView price_et, from_date_tv, ass_time_tv;
    private Spinner collection_type_spinner;
    private RadioGroup price_rg, release_date_rg;
    Button addSongButton;
    RecyclerView recyclerView;
    EditText albumNameEt;
    private String collectionName;
    private String collectionType;
    /**
     * 1 means stream only and 0 means for sale. onCheckedChanged sets it; when it is 0 the finish
     * action requires a price of at least 300, and getParams sends it as forStream.
     */
    int forStream = 1;
    private String price;
    private String image;
    private String projectName;
    /**
     * Non-null only when the activity was started with a prereleaseId extra. In that case
     * getParams also sends prereleaseId and image, and the save handler notifies the users who
     * hold matching preorders.
     */
    private String prereleaseId;
    private Handler handler = new Handler();
    private JsonParser parser = new JsonParser();
    /**
     * Set true when the upload chain starts. It is read by uploadNextSong,
     * convertInstrumentalAndUpload, sendInstrumental, sendAcapella and saveAlbumDetails, each of
     * which shows "Upload cancelled" and returns when it is false. A failed instrumental
     * generation in sendTrack clears it.
     */
    boolean isSaving = false;
    /**
     * Set by the title checks in the finish action and in saveAlbumDetails; while it is true,
     * saveAlbumDetails posts nothing.
     */
    private boolean stopped;
    /**
     * Comma-joined lists built by saveAlbumDetails and read by its getParams. Every list is
     * appended in the same loop pass, so element i of each list belongs to track i.
     */
    String titles;
    String bpms;
    String durations;
    private String genres;
    String lyrics;
    String sources;
    /**
     * Holds the file picked in setAudioFile, and is replaced by the converted MP3 when the
     * background FFmpeg run succeeds.
     */
    private File fileToUpload;
    /**
     * Cover image Uri: first the picked image, then the cropped file's Uri once the crop result
     * (code 203) arrives. getParams encodes it into posterImage and posterImageSmall.
     */
    private Uri mMediaUri;
    /**
     * One MediaTrack per song row, in display and upload order. Row edits, picker results and the
     * upload chain all write back into this list by index.
     */
    private ArrayList<MediaTrack> mediaMetaDataArrayList = new ArrayList<>();
    /**
     * Index of the track being uploaded. It starts at 0 and is raised only by sendInstrumental and
     * sendAcapella, after a track's last file is accepted; when it reaches the list size,
     * saveAlbumDetails runs.
     */
    int currentIndex;
    /**
     * Directory under the public Downloads folder for FFmpeg output: converted audio, metadata
     * dumps and generated instrumentals. It ends with a slash, so setAudioFile appends file names
     * directly.
     */
    private String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/MediaUploads/";
    /**
     * Used from FFmpeg background work to post dialog updates and the next upload step onto the
     * main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Lowercase genres from the tag view, without duplicates. The finish action requires at least
     * one, and getParams joins them with commas.
     */
    private ArrayList<String> genreList = new ArrayList<>();
    /**
     * Stays false until the today option is checked. While it is false, getParams sends a
     * releaseDate taken from mCalendar.
     */
    private boolean releaseToday;
    TagView genreTagView;
    private PayForUploadDialog payForUploadDialog;
    /**
     * Collects only the instrumentals generated in sendTrack; the save handler deletes those still
     * present after the album is saved.
     */
    private ArrayList<File> generatedFilesToBeDeleted = new ArrayList<>();
    ProgressLogDialog uploadProgressDialog;
    private boolean isRunning;
    String acapellaDurations;
    String instrumentalDurations;
    /**
     * Row index recorded by SongViewHolder.onClick before a picker is launched, because the picker
     * result carries no row. onActivityResult applies the chosen file to this row.
     */
    private int mPosition;
    /**
     * Release date and time chosen with the pickers. The hour, day, month and year fields are
     * copied from it when the activity is created and only serve as the pickers' starting values;
     * minute starts at 0.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
    private int minute = 0;
    private int day = mCalendar.get(Calendar.DAY_OF_MONTH);
    private int month = mCalendar.get(Calendar.MONTH);
    private int year = mCalendar.get(Calendar.YEAR);

    /**
     * Lets any app that serves image content pick the cover. The result comes back to
     * onActivityResult under CHOOSE_PHOTO_REQUEST.
     */
    private void launchFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
    }

    /**
     * Posts a file to the track endpoint as a single multipart part named uploadedfile, with
     * source as its filename. The call blocks on network I/O, so callers run it on an AsyncJob
     * background thread. It returns the server's reply lines, each followed by a newline, or the
     * exception text when writing or reading fails; callers parse the result as JSON.
     */
    private String uploadTrack(File file, String source) {
        StringBuilder response = new StringBuilder();

        HttpURLConnection httpUrlConnection = null;
        java.io.DataOutputStream request;
        String fileName = source;

        // Multipart framing: the part opens with "--" plus the boundary, and the body closes with
        // "--", the boundary and "--" again, with each line ending in CRLF.
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Chunks are at most 1 MiB, so the buffer does not grow with the file size.
        int maxBufferSize = 1024 * 1024;
        try
        {

            FileInputStream fileInputStream = new FileInputStream(file);

            URL url = new URL("https://streaming.example/app_reloaded/upload_track.php");

            httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");

            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            request = new DataOutputStream( httpUrlConnection.getOutputStream() );

            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                    + "filename=\"" + fileName + "\"" + lineEnd);
            request.writeBytes(lineEnd);

            // available() on a file stream gives the bytes left, so chunk sizes follow the
            // remaining length. For a 2.5 MiB file the reads are 1 MiB, 1 MiB and 0.5 MiB; then
            // available() is 0, a zero-length read returns 0 and the loop ends. An empty file
            // sends only the part headers and the closing boundary.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0){

                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            }

            // Ends the file data with CRLF, then writes the closing boundary that marks the last
            // part.
            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.e("Debug","File is written");
            fileInputStream.close();
            request.flush();
            request.close();

        }
        catch (MalformedURLException ex){
            Log.e("Debug", "error: " + ex.getMessage(), ex);
        }
        catch (IOException ioe){
            // The exception text is returned in place of the server reply.
            Log.e("Debug", "error: " + ioe.getMessage(), ioe);
            return ioe.toString()+" "+ioe.getMessage();
        }


        //------------------ read the SERVER RESPONSE
        try {


            // getInputStream completes the request and waits for the server's answer before the
            // lines are read.
            DataInputStream inStream = new DataInputStream ( httpUrlConnection.getInputStream() );
            String str;

            while (( str = inStream.readLine()) != null){
                Log.e("Debug","Server Response "+str);
                response.append(str).append("\n");
            }
            inStream.close();

        }
        catch (IOException ioex){
            Log.e("Debug", "error: " + ioex.getMessage(), ioex);
            return ioex.toString()+" "+ioex.getMessage();
        }
        return response.toString();
    }

    /**
     * Uses the same hand-built multipart request, chunking and return convention as uploadTrack,
     * but sends to the acapella endpoint. sendAcapella calls it with the track's source as the
     * filename.
     */
    private String uploadAcapella(File file, final String source) {
        StringBuilder response = new StringBuilder();

        HttpURLConnection httpUrlConnection = null;
        java.io.DataOutputStream request;
        String fileName = source;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024 * 1024;
        try
        {

            FileInputStream fileInputStream = new FileInputStream(file);

            URL url = new URL("https://streaming.example/app_reloaded/upload_acapella.php");

            httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");

            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            request = new DataOutputStream( httpUrlConnection.getOutputStream() );

            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                    + "filename=\"" + fileName + "\"" + lineEnd);
            request.writeBytes(lineEnd);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0){

                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            }

            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.e("Debug","File is written");
            fileInputStream.close();
            request.flush();
            request.close();

        }
        catch (MalformedURLException ex){
            Log.e("Debug", "error: " + ex.getMessage(), ex);
        }
        catch (IOException ioe){
            Log.e("Debug", "error: " + ioe.getMessage(), ioe);
            return ioe.toString()+" "+ioe.getMessage();
        }


        //------------------ read the SERVER RESPONSE
        try {


            DataInputStream inStream = new DataInputStream ( httpUrlConnection.getInputStream() );
            String str;

            while (( str = inStream.readLine()) != null){
                Log.e("Debug","Server Response "+str);
                response.append(str).append("\n");
            }
            inStream.close();

        }
        catch (IOException ioex){
            Log.e("Debug", "error: " + ioex.getMessage(), ioex);
            return ioex.toString()+" "+ioex.getMessage();
        }
        return response.toString();
    }

    /**
     * Uses the same hand-built multipart request, chunking and return convention as uploadTrack,
     * but sends to the instrumental endpoint. sendInstrumental calls it with the track's source as
     * the filename.
     */
    private String uploadInstrumental(File file, String source) {
        StringBuilder response = new StringBuilder();

        HttpURLConnection httpUrlConnection = null;
        java.io.DataOutputStream request;
        String fileName = source;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024 * 1024;
        try
        {

            FileInputStream fileInputStream = new FileInputStream(file);

            URL url = new URL("https://streaming.example/app_reloaded/upload_instrumental.php");

            httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");

            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            request = new DataOutputStream( httpUrlConnection.getOutputStream() );

            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                    + "filename=\"" + fileName + "\"" + lineEnd);
            request.writeBytes(lineEnd);

            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0){

                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            }

            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.e("Debug","File is written");
            fileInputStream.close();
            request.flush();
            request.close();

        }
        catch (MalformedURLException ex){
            Log.e("Debug", "error: " + ex.getMessage(), ex);
        }
        catch (IOException ioe){
            Log.e("Debug", "error: " + ioe.getMessage(), ioe);
            return ioe.toString()+" "+ioe.getMessage();
        }


        //------------------ read the SERVER RESPONSE
        try {


            DataInputStream inStream = new DataInputStream ( httpUrlConnection.getInputStream() );
            String str;

            while (( str = inStream.readLine()) != null){
                Log.e("Debug","Server Response "+str);
                response.append(str).append("\n");
            }
            inStream.close();

        }
        catch (IOException ioex){
            Log.e("Debug", "error: " + ioex.getMessage(), ioex);
            return ioex.toString()+" "+ioex.getMessage();
        }
        return response.toString();
    }

    /**
     * Treats the Uri's path as a file path, which fits the file Uri the cropper returns, and
     * base64-encodes that file's bytes through AppUtils.
     */
    private String encodeImageToBase64(Uri selectedImage) {
        return AppUtils.encodeFileToBase64(new File(selectedImage.getPath()));
    }

    /**
     * Reads the duration metadata in milliseconds and truncates it to whole seconds: 215,900 ms
     * gives 215. Long.parseLong throws NumberFormatException when the file has no duration entry.
     */
    private long getDurationSeconds(Uri fullUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, fullUri);
        long milliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        return milliseconds/1000;
    }

    /**
     * Second step for the current track, run after its main file is accepted. An instrumental
     * already ending in .mp3, including one generated in sendTrack, goes straight to
     * sendInstrumental. Any other file is first re-encoded to MP3 on a background thread, and the
     * track's instrumental file and Uri are then pointed at the result.
     */
    private void convertInstrumentalAndUpload() {
        if (!isSaving) {
            AppUtils.showLongToast(this, "Upload cancelled");
            return;
        }
        final MediaTrack track = mediaMetaDataArrayList.get(currentIndex);
        final File fileToUpload = track.getFileToUploadInstrumental();
        final String dataSource = FileUtils.getFilePath(this, track.getInstrumentalUri());
        if (AppUtils.getFileExtension(fileToUpload.getName()).equalsIgnoreCase("mp3")) {
             sendInstrumental(track);
        } else {
            uploadProgressDialog.appendLog("Converting instrumental file: " + fileToUpload.getName(), R.color.text_color);
            AsyncJob.doInBackground(() -> {
                File instrumentalFile = fileToUpload;

                // Whitespace is removed from the name and .mp3 is appended after the old
                // extension, so "Beat Mix.wav" becomes BeatMix.wav.mp3 in outputPath.
                String fileName = instrumentalFile.getName().replaceAll("\\s+","");
                String output_filename = outputPath + "/" + fileName + ".mp3";

                int rc;
                // -y overwrites an earlier output of the same name, the input path is quoted
                // because it may contain spaces, and libmp3lame encodes the MP3.
                rc = FFmpeg.execute("-y " + " -i " + "\"" + dataSource + "\"" + " "
                        + " -acodec "
                        + " libmp3lame " + output_filename
                );

                // A return code of 0 from FFmpeg.execute means the command succeeded.
                if (rc == 0) {
                    Log.e("ffffffffffffff", "Command execution completed successfully.");
                    instrumentalFile = new File(output_filename);
                    track.setFileToUploadInstrumental(instrumentalFile);
                    track.setInstrumentalUri(Uri.fromFile(instrumentalFile));
                    mediaMetaDataArrayList.set(currentIndex, track);
                    runOnUiThread(() -> {
                        sendInstrumental(track);
                    });
                } else {
                    // A non-zero code is still treated as success when the output file exists.
                    // Only a missing output shows the error dialog and ends the chain for this
                    // upload.
                    File file = new File(output_filename);
                    if (!file.exists()) {
                        Log.e("ffffffffffffff", String.format("Command execution failed with rc=%d and the output below.", rc));
                        Config.printLastCommandOutput(Log.ERROR);
                        runOnUiThread(() -> AppUtils.showErrorDialog("Error", "", UploadAlbumActivity.this));
                        return;
                    }
                    instrumentalFile = new File(output_filename);
                    track.setFileToUploadInstrumental(instrumentalFile);
                    mediaMetaDataArrayList.set(currentIndex, track);
                    track.setInstrumentalUri(Uri.fromFile(instrumentalFile));
                    runOnUiThread(() -> {
                        sendInstrumental(track);
                    });
                }
                AsyncJob.doOnMainThread(new UploadAlbumStatusCallback(UploadAlbumActivity.this));
            });
        }
    }

    /**
     * First step for the track at currentIndex. The finish action calls it to start the chain, and
     * the instrumental and acapella steps call it again for each later track. An MP3 main file
     * goes straight to sendTrack; anything else is first converted in the same way as in
     * convertInstrumentalAndUpload.
     */
    private void uploadNextSong() {
        if (!isSaving) {
            AppUtils.showLongToast(this, "Upload cancelled");
            return;
        }
        final MediaTrack track = mediaMetaDataArrayList.get(currentIndex);
        final File fileToUpload = track.getFileToUpload();
        final String dataSource = FileUtils.getFilePath(this, track.getFileUri());
        // processSelectedAudio only receives MP3 files from setAudioFile, so tracks filled through
        // the picker take this branch.
        if (AppUtils.getFileExtension(fileToUpload.getName()).equalsIgnoreCase("mp3")) {
            Log.e("klskdlkldsl", "2");
            sendTrack(track);
        } else {
            Log.e("klskdlkldsl", "3");
            uploadProgressDialog.appendLog("Converting file: " + fileToUpload.getName(), R.color.text_color);
            AsyncJob.doInBackground(() -> {
                File mFileToUpload = fileToUpload;

                String fileName = mFileToUpload.getName().replaceAll("\\s+","");
                String output_filename = outputPath + "/" + fileName + ".mp3";

                int rc;
                rc = FFmpeg.execute("-y " + " -i " + "\"" + dataSource + "\"" + " "
                        + " -acodec "
                        + " libmp3lame " + output_filename
                );

                if (rc == 0) {
                    Log.e("ffffffffffffff", "Command execution completed successfully.");
                    mFileToUpload = new File(output_filename);
                    track.setFileToUpload(mFileToUpload);
                    track.setFileUri(Uri.fromFile(mFileToUpload));
                    mediaMetaDataArrayList.set(currentIndex, track);
                    runOnUiThread(() -> sendTrack(track));
                } else {
                    File file = new File(output_filename);
                    if (!file.exists()) {
                        Log.e("ffffffffffffff", String.format("Command execution failed with rc=%d and the output below.", rc));
                        Config.printLastCommandOutput(Log.ERROR);
                        runOnUiThread(() -> AppUtils.showErrorDialog("Error", "", UploadAlbumActivity.this));
                        return;
                    }
                    mFileToUpload = new File(output_filename);
                    track.setFileToUpload(mFileToUpload);
                    track.setFileUri(Uri.fromFile(mFileToUpload));
                    mediaMetaDataArrayList.set(currentIndex, track);
                    runOnUiThread(() -> sendTrack(track));
                }
                AsyncJob.doOnMainThread(new UploadAlbumCompleteCallback(UploadAlbumActivity.this));
            });
        }
    }

    /**
     * Last step, run once every track is uploaded. Each field gets a leading comma per track and
     * substring(1) drops the first one: titles "Intro" and "Rain" give ",Intro,Rain" and then
     * "Intro,Rain". A track with a null title sets stopped and logs the problem instead of
     * posting. The finish action ensures there is at least one track; without one, substring(1)
     * would throw.
     */
    private void saveAlbumDetails() {
            if (isSaving) {
                uploadProgressDialog.appendLog("Saving album details ", R.color.text_color);
                StringBuilder sbTitles = new StringBuilder();
                StringBuilder sbLyrics = new StringBuilder();
                StringBuilder sbBpm = new StringBuilder();
                StringBuilder sbSources = new StringBuilder();
                StringBuilder sbDurations = new StringBuilder();
                StringBuilder sbInstrumentalDurations = new StringBuilder();
                StringBuilder sbAcapellaDurations = new StringBuilder();
                for (int i = 0; i < mediaMetaDataArrayList.size(); i++) {
                    MediaTrack track = mediaMetaDataArrayList.get(i);
                    if (track.getMediaTitle() != null) {
                        sbTitles.append(",").append(track.getMediaTitle());
                        sbBpm.append(",").append(track.getBPM());
                        sbLyrics.append(",").append(track.getLyrics());
                        sbSources.append(",").append(track.getSource());
                        sbDurations.append(",").append(track.getFullDuration());
                        sbInstrumentalDurations.append(",").append(track.getInstrumentalDuration());
                        sbAcapellaDurations.append(",").append(track.getAcapellaDuration());

                    } else {
                        stopped = true;
                        uploadProgressDialog.appendLog("One of your songs has no title or lyrics", R.color.av_red);
                        break;
                    }

                }
                if (!stopped) {
                    titles = sbTitles.toString();
                    bpms = sbBpm.toString();
                    lyrics = sbLyrics.toString();
                    sources = sbSources.toString();
                    durations = sbDurations.toString();
                    acapellaDurations = sbAcapellaDurations.toString();
                    instrumentalDurations = sbInstrumentalDurations.toString();

                    titles = titles.substring(1);
                    bpms = bpms.substring(1);
                    lyrics = lyrics.substring(1);
                    sources = sources.substring(1);
                    durations = durations.substring(1);
                    instrumentalDurations = instrumentalDurations.substring(1);
                    acapellaDurations = acapellaDurations.substring(1);

                    // Every connection from this stack is opened by TlsConnections for the
                    // album-details endpoint with a bundled certificate resource, whatever url
                    // Volley passes in. If opening throws, null is returned.
                    HurlStack stack = new HurlStack() {
                        @Override
                        protected HttpURLConnection createConnection(URL url) {
                            HttpsURLConnection httpsURLConnection = null;
                            try {
                                httpsURLConnection = TlsConnections.openConnection("https://streaming.example/app_reloaded/save_album_details4.php",
                                        UploadAlbumActivity.this, R.raw.infosylum_cert, false);
                            } catch (Exception e) {
                            }
                            return httpsURLConnection;
                        }
                    };
                    String url = "https://streaming.example/app_reloaded/save_album_details4.php";

                    // The reply must be JSON with an integer error field, where 0 means saved.
                    // Other values produce no action, and a JsonSyntaxException while parsing
                    // shows an error dialog with the raw reply.
                    Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                            response -> {
                                try {
                                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                                    final int error = jsonObject.get("error").getAsInt();
                                    if (error == 0) {
                                        jsonObject.getAsJsonArray("object");
                                        AppUtils.getJsonString("message", jsonObject);
                                        String collectionId = AppUtils.getJsonString("collectionId", jsonObject);
                                        // The user record is refreshed before leaving. Its
                                        // callback closes the progress dialog, deletes the
                                        // generated instrumentals and starts SongPreviewsActivity
                                        // for the current user's id in a new task, clearing this
                                        // one.
                                        AppUtils.refreshCurrentUser(UploadAlbumActivity.this, (result, code) -> {
                                            if (uploadProgressDialog.isShowing()) {
                                                uploadProgressDialog.dismiss();
                                            }
                                            for (File file : generatedFilesToBeDeleted) {
                                                if (file.exists()) {
                                                    if (file.delete()) {
                                                        Log.e("ffffffffffffff", "File Deleted.");
                                                    }
                                                }
                                            }
                                            User user = User.getCurrentUser();
                                            Intent intent = new Intent(UploadAlbumActivity.this, SongPreviewsActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.putExtra("fromUpload", true);
                                            intent.putExtra("userId", user.getObjectId());
                                            startActivity(intent);
                                            finish();
                                        });

                                        // Selects the current user's subscribers with their push
                                        // tokens. The query and a message naming the album are
                                        // handed to AppUtils.postFeedbackRequest, together with
                                        // the new collectionId, and to
                                        // AppUtils.sendPushNotification.
                                        String subscribersSql = "SELECT Subscriber.userId, Subscriber.username as subscriberUsername, Subscriber.firebaseToken, Subscribers.id FROM `Users` LEFT OUTER JOIN Subscribers ON Subscribers.subscribee = Users.userId LEFT OUTER JOIN Users AS Subscriber ON Subscribers.subscriber = Subscriber.userId WHERE Users.userId = '" + User.getCurrentUser().getObjectId() + "'";

                                        AppUtils.postFeedbackRequest(subscribersSql, "New album by " + (User.getCurrentUser().getString("fullName")) + ": " + collectionName, this, 0, collectionId);
                                        AppUtils.sendPushNotification(subscribersSql, "New album by " + (User.getCurrentUser().getString("fullName")), collectionName, this, 0, null);

                                        // Selects the users who preordered the prerelease. Its ?
                                        // placeholder is paired with prereleaseId, which is passed
                                        // as the last argument to both helper calls below.
                                        String preordersSql = "SELECT Preorders.preorderId, Users.userId, Users.firebaseToken FROM `Preorders` LEFT OUTER JOIN Users ON Users.userId = Preorders.userId  WHERE Preorders.prereleaseId = ?";

                                        AppUtils.postFeedbackRequest(preordersSql, "Album uploaded by " + (User.getCurrentUser().getString("fullName")) + ": " + collectionName, this, 0, collectionId, prereleaseId);
                                        AppUtils.sendPushNotification(preordersSql, "Album uploaded by " + (User.getCurrentUser().getString("fullName")), collectionName, this, 0, null, prereleaseId);


                                    }
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    AppUtils.showErrorDialog("Error1" + e.getMessage() + " " + e.getCause(), response, UploadAlbumActivity.this);

                                }
                            }, error -> AppUtils.showErrorDialog(error.toString(), error.getMessage(), UploadAlbumActivity.this)) {
                        // Volley calls this when building the form body, after the lists above are
                        // set. Some fields are optional: prereleaseId and image are sent only for
                        // a prerelease, the poster pair only when a cover was picked, and
                        // releaseDate only when not releasing today.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            User user = User.getCurrentUser();
                            params.put("userId", user.getObjectId());
                            params.put("collectionName", collectionName);
                            params.put("collectionType", collectionType);
                            params.put("titles", titles);
                            params.put("bpms", bpms);
                            params.put("lyrics", lyrics);
                            params.put("price", price);
                            params.put("forStream", String.valueOf(forStream));
                            params.put("sources", sources);
                            params.put("durations", durations);
                            params.put("instrumentalDurations", instrumentalDurations);
                            params.put("acapellaDurations", acapellaDurations);
                            if (prereleaseId != null) {
                                params.put("prereleaseId", prereleaseId);
                                params.put("image", image);
                            }

                            if (mMediaUri != null) {
                                params.put("posterImage", encodeImageToBase64(mMediaUri));
                                params.put("posterImageSmall", AppUtils.encodeBitmapToBase64(AppUtils.scaleBitmapToMax(AppUtils.loadScaledBitmap(UploadAlbumActivity.this, mMediaUri), 300)));
                            }
                            if (!releaseToday) {
                                // String.valueOf on a Date gives the Date.toString text in the
                                // device's default time zone, not a numeric timestamp.
                                params.put("releaseDate", String.valueOf(mCalendar.getTime()));
                            }
                            // Genres are joined like the track lists. The finish action guarantees
                            // at least one genre, so substring(1) has a comma to drop.
                            StringBuilder stringBuilder = new StringBuilder();

                            for (String genre : genreList) {
                                stringBuilder.append(",").append(genre);
                            }
                            genres = stringBuilder.toString();
                            genres = genres.substring(1);
                            params.put("genres", genres);

                            return params;
                        }
                    };
                    // An initial timeout of 0 is applied to the connection, where 0 means waiting
                    // with no time limit; the retry count and backoff use Volley's defaults.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // A new request queue is built for each save, using the application context
                    // and the stack above.
                    Volley.newRequestQueue(TurnAppMusicApplication.getAppContext(), stack).add(stringRequest);
                }
            } else {
                AppUtils.showLongToast(UploadAlbumActivity.this, "Upload cancelled");
            }
    }

    /**
     * Opens the cropper at a fixed 200:190 ratio with guidelines and rotation enabled. The cropped
     * image returns to onActivityResult under code 203.
     */
    private void startCrop() {
        CropImage.ActivityBuilder cropper = CropImage.activity(mMediaUri);
        cropper.setGuidelines(CropImageView.Guidelines.ON);
        cropper.setFixAspectRatio(true);
        cropper.setAspectRatio(200, 190);
        cropper.setAutoZoomEnabled(true);
        cropper.setAllowRotation(true);
        cropper.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropper.start(this);
    }

    /**
     * Final step for a track with an acapella. On error 0 it advances currentIndex, then either
     * saves the album when that was the last track or starts the next one. A non-zero error stops
     * the chain with no message, and an exception logs the failure in the progress dialog.
     */
    private void sendAcapella(final MediaTrack track) {
        if (!isSaving) {
            AppUtils.showLongToast(UploadAlbumActivity.this, "Upload cancelled");
            return;
        }
        AsyncJob.doInBackground(() -> {
            String response = uploadAcapella(track.getFileToUploadAcapella(), track.getSource());
            AsyncJob.doOnMainThread(() -> {
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    final int error = jsonObject.get("error").getAsInt();
                    if (error == 0) {
                        currentIndex++;
                        if (currentIndex == mediaMetaDataArrayList.size()) {
                            saveAlbumDetails();
                        } else {
                            uploadNextSong();
                        }
                    }

                } catch (Exception e) {
                    uploadProgressDialog.appendLog("Error uploading acapella " + track.getMediaTitle(), R.color.av_red);
                }
            });
        });
    }

    /**
     * Third step for a track. On error 0 it moves to sendAcapella when an acapella file is
     * attached; otherwise it advances currentIndex the same way sendAcapella does. A non-zero
     * error stops the chain with no message.
     */
    private void sendInstrumental(MediaTrack track) {
        if (!isSaving) {
            AppUtils.showLongToast(UploadAlbumActivity.this, "Upload cancelled");
            return;
        }
        AppUtils.showLongToast(UploadAlbumActivity.this, "Uploading instrumental");
        AsyncJob.doInBackground(() -> {
            String response = uploadInstrumental(track.getFileToUploadInstrumental(), track.getSource());
            AsyncJob.doOnMainThread(() -> {
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    final int error = jsonObject.get("error").getAsInt();
                    if (error == 0) {
                        if (track.getFileToUploadAcapella()!=null) {
                            uploadProgressDialog.appendLog("Uploading acapella: " + track.getMediaTitle(), R.color.text_color);
                            sendAcapella(track);
                        } else {
                            currentIndex++;
                            if (currentIndex == mediaMetaDataArrayList.size()) {
                                saveAlbumDetails();
                            } else {
                                uploadNextSong();
                            }
                        }
                    }

                } catch (JsonSyntaxException e) {
                    AppUtils.showErrorDialog("Ex instrumental", response, UploadAlbumActivity.this);
                }
            });
        });
    }

    /**
     * Names the upload and starts the track's server-side steps. currentIndex + getTimeInMillis()
     * is numeric addition, not string joining: index 2 at 5000 ms gives "5002.mp3". The same
     * source is later used as the filename for the instrumental and acapella uploads and is sent
     * in the sources list.
     */
    private void sendTrack(final MediaTrack track) {
        track.setSource(currentIndex + Calendar.getInstance().getTimeInMillis() + ".mp3");
        mediaMetaDataArrayList.set(currentIndex, track);
        final MediaTrack currentTrack = mediaMetaDataArrayList.get(currentIndex);
        uploadProgressDialog.appendLog("Uploading file: " + currentTrack.getMediaTitle(), R.color.text_color);
        Log.e("klskdlkldsl", "4 " );
        AsyncJob.doInBackground(() -> {
            String response = uploadTrack(currentTrack.getFileToUpload(), currentTrack.getSource());
            AsyncJob.doOnMainThread(() -> {
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    final int error = jsonObject.get("error").getAsInt();
                    if (error == 0) {
                        uploadProgressDialog.appendLog(currentTrack.getMediaTitle() + " uploaded successfully", R.color.av_green);
                        // With no instrumental attached, one is generated from the uploaded track
                        // on a background thread. Otherwise the attached file goes to
                        // convertInstrumentalAndUpload.
                        if (currentTrack.getFileToUploadInstrumental() == null) {
                            uploadProgressDialog.appendLog("Generating instrumental for " + currentTrack.getMediaTitle() + "...", R.color.text_color);

                            AsyncJob.doInBackground(() -> {
                                String dataSource = FileUtils.getFilePath(this, currentTrack.getFileUri());
                                String filename = currentTrack.getFileToUpload().getName().replaceAll("\\s+","");

                                // The generated name is "out-" plus the whitespace-free name and
                                // .mp3. Because it ends in .mp3, convertInstrumentalAndUpload
                                // sends it without converting.
                                String outputFile = outputPath + "/out-"  + filename + ".mp3";

                                // invert one channel and downmix to mono so centred vocals cancel out
                                int rc = FFmpeg.execute("-y " + " -i " + "\"" + dataSource + "\""
                                        + " -af pan='stereo|c0=c0|c1=-1*c1'" + " -ac "+1 +" "+ outputFile );
                                // A worked sample for the filter: left 0.5 and right 0.5 become
                                // 0.5 and -0.5, which mix to 0. Left 0.5 and right 0.1 leave a
                                // difference of 0.4 before any downmix scaling.
                                if (rc == 0) {
                                    mHandler.post(() -> uploadProgressDialog.appendLog("Instrumental generated successfully", R.color.av_green));
                                    Log.e("ffffffffffffff", "Command execution completed successfully.");

                                    // On success the file, its duration and its deletion entry are
                                    // stored on the background thread. The next step is posted to
                                    // the main thread through mHandler because it touches the
                                    // dialog.
                                    File file = new File(outputFile);
                                    currentTrack.setFileToUploadInstrumental(file);
                                    currentTrack.setInstrumentalDuration((int) getDurationSeconds(Uri.fromFile(file)));
                                    mediaMetaDataArrayList.set(currentIndex, currentTrack);
                                    generatedFilesToBeDeleted.add(file);
                                    mHandler.post(() -> convertInstrumentalAndUpload());
                                } else {
                                    // ERROR
                                    isSaving = false;
                                    // isSaving was cleared just above, so any later step that
                                    // checks it stops. The failure is only logged, with no dialog.
                                    mHandler.post(() -> uploadProgressDialog.appendLog("Error generating instrumental for " + currentTrack.getMediaTitle(), R.color.md_red_500));
                                    Log.e("ffffffffffffff", String.format("Command execution failed with rc=%d and the output below.", rc));
                                    Config.printLastCommandOutput(Log.ERROR);

                                }

                                AsyncJob.doOnMainThread(() -> {

                                });
                            });
                        } else {
                            //don't generate it, just upload it
                            convertInstrumentalAndUpload();
                        }

                    } else {
                        // A non-zero error shows the raw reply and ends the chain for this upload.
                        AppUtils.showErrorDialog("er", response, UploadAlbumActivity.this);
                    }

                } catch (Exception e) {
                    // Any exception while parsing or continuing shows the raw reply under "Ex
                    // file".
                    AppUtils.showErrorDialog("Ex file", response, UploadAlbumActivity.this);
                }
            });
        });
    }

    /**
     * Both the toolbar's up button and the back button come here. "Yes" finishes the activity;
     * "No" only closes the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle("Exit Editor?")
                .setMessage("Are you sure you want to exit the editor?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    finish();
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * For a content Uri the provider's display name is used. When that is missing, or for other
     * schemes, the last path segment is used instead: "/storage/music/song.mp3" gives "song.mp3".
     * A path with no slash is returned whole.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Picker results for a song row go to the row stored in mPosition, and only the first returned
     * Uri is used. A cancelled or failed result rebinds the list instead, which makes the row's
     * attach buttons clickable again after onClick disabled them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PHOTO_REQUEST: {
                    if (intent == null) {
                        AppUtils.showLongToast(UploadAlbumActivity.this, (String) getText(R.string.general_error));
                    } else {
                        mMediaUri = intent.getData();
                        add_photo_iv.setVisibility(View.GONE);
                    }
                    // startCrop runs in both branches, on whatever mMediaUri currently holds.
                    startCrop();
                    break;
                }
                case 1002: {
                    List<Uri> fileUriList = FilePickerUtils.getUrisFromIntent(intent);
                    Uri uri = fileUriList.get(0);
                    SongAdapter adapter = (SongAdapter) recyclerView.getAdapter();
                    adapter.setAudioFile(mPosition, uri);
                    break;
                }
                case 1003: {
                    List<Uri> fileUriList = FilePickerUtils.getUrisFromIntent(intent);
                    Uri uri = fileUriList.get(0);
                    SongAdapter adapter = (SongAdapter) recyclerView.getAdapter();
                    adapter.setInstrumental(mPosition, uri);
                    break;
                }
                case 1004: {
                    List<Uri> fileUriList = FilePickerUtils.getUrisFromIntent(intent);
                    Uri uri = fileUriList.get(0);
                    SongAdapter adapter = (SongAdapter) recyclerView.getAdapter();
                    adapter.setAcapella(mPosition, uri);
                    break;
                }
                // 203 is the cropper's result code. The cropped file's Uri replaces the picked one
                // and is shown as the cover.
                case 203: {
                    mMediaUri = CropImage.getActivityResult(intent).getUri();
                    cover_art_iv.setImageURI(mMediaUri);
                    break;
                }
            }
        } else if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Binds each row to mediaMetaDataArrayList and applies picked files to tracks. onClick
     * replaces the adapter each time a song is added.
     */
    private class SongAdapter extends RecyclerView.Adapter {

        private Context context;


        SongAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores a picked main file on the row's track and sets its full duration in whole
         * seconds. It then dumps the source's tags into a text file with FFmpeg -f ffmetadata and
         * reads them back. Both branches of setAudioFile call it on the main thread, so the FFmpeg
         * run blocks that thread. It uses mPosition, not a position argument.
         */
        private void processSelectedAudio(File mFileToUpload, Uri uri, String dataSource) {
            final MediaTrack track = mediaMetaDataArrayList.get(mPosition);
            track.setFileUri(uri);
            track.setFileToUpload(mFileToUpload);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            long milliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            track.setFullDuration((int) (milliseconds / 1000));
            int rc;
            // Creates outputPath here in case no earlier run has made it.
            File file = new File(outputPath);
            file.mkdirs();
            String filename = mFileToUpload.getName().replaceAll("\\s+","");
            String metadata_filename = outputPath + "/metadata-"+filename+".txt";
            rc = FFmpeg.execute("-y " + " -i " + "\"" + dataSource + "\""
                    + " -f ffmetadata " + metadata_filename);
            if (rc == 0) {
                Log.e("ffffffffffffff", "Command execution completed successfully.");
            } else {
                Log.e("ffffffffffffff", String.format("Command execution failed with rc=%d and the output below.", rc));
                Config.printLastCommandOutput(Log.ERROR);
                AppUtils.showErrorDialog("Error", "", UploadAlbumActivity.this);
            }
            // If the dump failed and left no file, the reader shows a second dialog here.
            try {
                File metadataFile = new File(metadata_filename);
                Scanner scanner = new Scanner(metadataFile);
                while (scanner.hasNext()) {
                    // Lines are split on "=" and only the first two pieces are used: "title=A=B"
                    // yields "A", and a line with no "=" is skipped.
                    String[] line = scanner.nextLine().split("=");
                    String key = line[0].trim();
                    if (line.length < 2) {
                        continue;
                    }
                    String value = line[1].trim();

                    // Tags only fill empty values, so a title the user typed, a non-empty album
                    // name or a non-zero BPM is kept.
                    if (key.equals("title")) {
                        if (track.getMediaTitle() == null) {
                            track.setMediaTitle(value);
                        }
                    }
                    if (key.equals("album") || key.equals("albumName") || key.equals("mixtape")) {
                        if (albumNameEt.getText().toString().isEmpty()) {
                            albumNameEt.setText(value);
                        }
                    }
                    // TBP or TBPM values are rounded to the nearest integer: "127.6" gives 128,
                    // while "0" is ignored.
                    if (key.equals("TBP") || key.equals("TBPM")) {
                        if (track.getBPM()==0) {
                            if (!value.equalsIgnoreCase("0")) {
                                track.setBPM(Math.round(Double.parseDouble(value)));
                            }
                        }
                    }
                }
                // The dump file is removed once it has been read.
                scanner.close();
                if (metadataFile.exists()) {
                    if (metadataFile.delete()) {
                        Log.i("FileUtils", "File Deleted.");
                    }
                }
            } catch (FileNotFoundException e) {
                AppUtils.showErrorDialog("ex1", e.getMessage(), UploadAlbumActivity.this);
            }

            // Rebinding shows the new title, BPM and file name and re-enables the row's buttons.
            mediaMetaDataArrayList.set(mPosition, track);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mediaMetaDataArrayList.size();
        }

        /**
         * Acapella files are stored as picked, with no conversion, and their duration is read in
         * whole seconds.
         */
        public void setAcapella(int position, Uri uri) {
            final MediaTrack track = mediaMetaDataArrayList.get(position);
            track.setAcapellaUri(uri);
            track.setFileToUploadAcapella(FilePickerUtils.getFileFromUri(uri));
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            long milliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            track.setAcapellaDuration((int) (milliseconds / 1000));
            mediaMetaDataArrayList.set(position, track);
            notifyDataSetChanged();
        }

        /**
         * The instrumental is stored as picked. Any conversion to MP3 waits until
         * convertInstrumentalAndUpload.
         */
        public void setInstrumental(int position, Uri uri) {
            final MediaTrack track = mediaMetaDataArrayList.get(position);
            File mFileToUpload = FilePickerUtils.getFileFromUri(uri);
            track.setInstrumentalUri(uri);
            track.setFileToUploadInstrumental(mFileToUpload);
            track.setInstrumentalDuration((int) getDurationSeconds(uri));
            mediaMetaDataArrayList.set(position, track);
            notifyDataSetChanged();
        }

        /**
         * MP3 files go straight to processSelectedAudio. Other formats are converted in the
         * background: -vn drops any video stream, and the audio is set to 44,100 Hz, two channels
         * and 192 kbit/s. processSelectedAudio then runs on the main thread with the converted
         * file but the original Uri and path, so duration and tags come from the source. A failed
         * conversion only shows a dialog and leaves the track unchanged.
         */
        public void setAudioFile(int position, Uri uri) {
            String dataSource = FileUtils.getFilePath(context, uri);
            fileToUpload = FilePickerUtils.getFileFromUri(uri);
            if (AppUtils.getFileExtension(fileToUpload.getName()).equalsIgnoreCase("mp3")) {
                processSelectedAudio(fileToUpload, uri, dataSource);
            } else {
                AsyncJob.doInBackground(() -> {
                    File mFileToUpload = fileToUpload;
                    int rc;

                    String filename = mFileToUpload.getName().replaceAll("\\s+","");
                    // outputPath already ends with a slash, so the name is appended directly: "My
                    // Song.flac" becomes MySong.flac.mp3 in that folder.
                    String output_filename = outputPath  + filename + ".mp3";
                    new File(outputPath).mkdirs();
                    rc = FFmpeg.execute("-y " + " -i " + "\"" + dataSource + "\"" + " "+" -vn -ar 44100 -ac 2 -b:a 192k " + output_filename);
                    if (rc == 0) {
                        Log.e("ffffffffffffff", "Command execution completed successfully.");
                        mFileToUpload = new File(output_filename);
                        fileToUpload = mFileToUpload;
                        runOnUiThread(() -> {
                            processSelectedAudio(fileToUpload, uri, dataSource);

                        });
                    } else {
                        Log.e("ffffffffffffff", String.format("Command execution failed with rc=%d and the output below.", rc));
                        Config.printLastCommandOutput(Log.ERROR);
                        runOnUiThread(() -> AppUtils.showErrorDialog("Error", "", UploadAlbumActivity.this) );
                    }
                    AsyncJob.doOnMainThread(() -> {
                    });
                });

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Marks the holder as not recyclable, so RecyclerView does not put it in its pool for
            // reuse at another position.
            holder.setIsRecyclable(false);
            ((SongViewHolder) holder).bind(position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_create_album, parent, false);
            return new SongViewHolder(view);
        }

        /**
         * Text watchers write each edit straight into the row's MediaTrack. The attach buttons
         * record the row in mPosition and open the file picker with the request code for that kind
         * of file.
         */
        private class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView itemNoTv;
            private EditText song_name_et;
            private Button attach_acapella_btn, post_btn, attach_file_btn;
            private Button attach_instrumental_btn;
            private EditText lyrics_et;
            private EditText bpm_et;
            private int position;
            private TextView audio_file_tv;
            private TextView instrumental_tv;


            public SongViewHolder(View itemView) {
                super(itemView);
                itemNoTv = itemView.findViewById(R.id.item_no_tv);
                post_btn = itemView.findViewById(R.id.post_btn);
                song_name_et = itemView.findViewById(R.id.song_name_et);
                acapellaTv = itemView.findViewById(R.id.acapella_tv);
                lyrics_et = itemView.findViewById(R.id.lyrics_et);
                attach_instrumental_btn = itemView.findViewById(R.id.attach_instrumental_btn);
                instrumental_tv = itemView.findViewById(R.id.instrumental_tv);
                attach_acapella_btn = itemView.findViewById(R.id.attach_acapella_btn);
                bpm_et = itemView.findViewById(R.id.bpm_et);
                attach_instrumental_btn.setOnClickListener(this);
                attach_acapella_btn.setOnClickListener(this);
                attach_file_btn=itemView.findViewById(R.id.attach_file_btn);
                audio_file_tv = itemView.findViewById(R.id.audio_file_tv);
                attach_file_btn.setOnClickListener(this);
            }

            /**
             * Runs on every rebind: it restores clickability, shows the track's stored values and
             * adds fresh watchers tied to this position.
             */
            public void bind(int position) {
                this.position = position;
                attach_file_btn.setClickable(true);
                attach_acapella_btn.setClickable(true);
                attach_instrumental_btn.setClickable(true);
                itemNoTv.setText("Song " + (position + 1));
                song_name_et.setText(mediaMetaDataArrayList.get(position).getMediaTitle());
                bpm_et.setText(mediaMetaDataArrayList.get(position).getBPM() + "");
                if (mediaMetaDataArrayList.get(position).getLyrics() != null) {
                    lyrics_et.setText(mediaMetaDataArrayList.get(position).getLyrics());
                }
                song_name_et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mediaMetaDataArrayList.get(position).setMediaTitle(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                bpm_et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // An empty field leaves the stored BPM unchanged.
                        if (!s.toString().isEmpty()) {
                            mediaMetaDataArrayList.get(position).setBPM(Integer.parseInt(s.toString()));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                lyrics_et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mediaMetaDataArrayList.get(position).setLyrics(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // File labels use getFileName, so they show the provider's display name or the
                // last path segment.
                if (mediaMetaDataArrayList.get(position).getFileUri() != null) {
                    audio_file_tv.setText(getFileName(mediaMetaDataArrayList.get(position).getFileUri()));
                }
                if (mediaMetaDataArrayList.get(position).getInstrumentalUri() != null) {
                    instrumental_tv.setText(getFileName(mediaMetaDataArrayList.get(position).getInstrumentalUri()));
                }
                if (mediaMetaDataArrayList.get(position).getAcapellaUri() != null) {
                    acapellaTv.setText(getFileName(mediaMetaDataArrayList.get(position).getAcapellaUri()));
                }
            }

            TextView acapellaTv;

            @Override
            public void onClick(View view) {
                // Stored before the picker opens because onActivityResult has no other way to know
                // the row.
                mPosition = position;
                switch (view.getId()) {
                    case R.id.attach_acapella_btn: {
                        // The button stays unclickable until the row is rebound, as happens when
                        // the picked file is applied or the picker is cancelled.
                        attach_acapella_btn.setClickable(false);
                        Intent intent = new Intent(context, FilePickerActivity.class);
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        // The picker allows a single selection, no new folders and mode 0, and
                        // starts at the external storage root. The three buttons differ only in
                        // request code.
                        intent.putExtra("nononsense.intent.MODE", 0);
                        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(intent, 1004);
                        break;
                    }
                    case R.id.attach_file_btn: {
                        attach_file_btn.setClickable(false);
                        Intent intent = new Intent(context, FilePickerActivity.class);
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        intent.putExtra("nononsense.intent.MODE", 0);
                        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(intent, 1002);
                        break;
                    }
                    case R.id.attach_instrumental_btn: {
                        attach_instrumental_btn.setClickable(false);
                        Intent intent = new Intent(context, FilePickerActivity.class);
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        intent.putExtra("nononsense.intent.MODE", 0);
                        intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(intent, 1003);
                        break;
                    }
                }
            }


        }

    }

    /**
     * Wires the views and listeners and sets up the genre tag view. When started with a
     * prereleaseId extra, it also takes the project name and image name from the intent, loads
     * that cover and fills in the album name. A non-null image then satisfies the cover
     * requirement without the user picking one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_album);
        setSupportActionBar(findViewById(R.id.app_bar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new TinyDB(UploadAlbumActivity.this);
        cover_art_iv = findViewById(R.id.cover_art_iv);
        add_photo_iv = findViewById(R.id.add_photo_iv);
        collection_type_spinner = findViewById(R.id.collection_type_spinner);
        price_et = findViewById(R.id.price_et);
        price_layout = findViewById(R.id.price_layout);
        price_rg = findViewById(R.id.price_rg);
        release_date_rg = findViewById(R.id.release_date_rg);
        release_date_layout = findViewById(R.id.release_date_layout);
        date_layout = findViewById(R.id.date_layout);
        time_layout = findViewById(R.id.time_layout);
        from_date_tv = findViewById(R.id.from_date_tv);
        ass_time_tv = findViewById(R.id.ass_time_tv);
        ProgressBar progressBar = findViewById(R.id.progress);
        albumNameEt = findViewById(R.id.album_name_et);
        recyclerView = findViewById(R.id.create_album_rcv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        price_rg.setOnCheckedChangeListener(this);
        release_date_rg.setOnCheckedChangeListener(this);
        addSongButton = findViewById(R.id.add_song_btn);
        addSongButton.setOnClickListener(this);
        cover_art_iv.setOnClickListener(this);
        add_photo_iv.setOnClickListener(this);
        date_layout.setOnClickListener(this);
        time_layout.setOnClickListener(this);
        // The date hint shows today in "EEE, d MMM yyyy" form. The time hint pattern has no format
        // letters, so it shows the literal text 00:00.
        from_date_tv.setHint(DateFormat.format("EEE, d MMM yyyy", mCalendar.getTime()));
        ass_time_tv.setHint(DateFormat.format("00:00", mCalendar.getTime()));
        genreTagView = findViewById(R.id.tag_view);
        // Tags are split at commas and at most 4 are allowed. The listener keeps genreList in
        // lowercase with no duplicates.
        genreTagView.addTagSeparator(com.skyhope.materialtagview.enums.TagSeparator.COMMA_SEPARATOR);
        genreTagView.addTagLimit(4);

        genreTagView.initTagListener(new com.skyhope.materialtagview.interfaces.TagItemListener() {
            @Override
            public void onGetRemovedItem(com.skyhope.materialtagview.model.TagModel tag) {
                genreList.remove(tag.getTagText().toLowerCase());
            }

            @Override
            public void onGetAddedItem(com.skyhope.materialtagview.model.TagModel tag) {
                String genre = tag.getTagText().toLowerCase();
                if (!genreList.contains(genre))
                    genreList.add(genre);
            }
        });
        genreTagView.setTagList(getResources().getStringArray(R.array.genres));

        if (getIntent().hasExtra("prereleaseId")) {
            prereleaseId = getIntent().getStringExtra("prereleaseId");
            projectName = getIntent().getStringExtra("projectName");
            image = getIntent().getStringExtra("image");
            AppUtils.showLongToast(this, prereleaseId + "");

            // An IllegalArgumentException from Picasso leaves the cover view empty.
            try {
                Picasso.get().load("https://streaming.example/app_reloaded/prerelease_images/" + image)
                        .into(cover_art_iv);
            } catch (IllegalArgumentException e) {
            }
            albumNameEt.setText(projectName);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.menu_upload_album, menu);
        return true;
    }

    /**
     * The up button asks before leaving. The finish action reads the form and checks, in order: a
     * price when for sale, a collection name, a price of at least 300 when for sale, a cover
     * image, at least one genre, at least one song and a title on each. The first failure shows
     * its dialog and nothing is uploaded; for example, for sale at 250 fails the third check.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.confirmExit();
                break;
            case R.id.action_finish:
                AppUtils.hideKeyboard(this);
                collectionName = albumNameEt.getText().toString().trim();
                price = price_et.getText().toString().trim();
                collectionType = collection_type_spinner.getSelectedItem().toString();
                if (forStream == 0 && price.isEmpty()) {
                    AppUtils.showErrorDialog("Error", "Please enter the price.", UploadAlbumActivity.this);
                } else {
                    double priceNum = 0;
                    if (forStream==0) {
                        priceNum = Double.parseDouble(price);
                    }
                    if (collectionName.isEmpty()) {
                        AppUtils.showErrorDialog("Error", "Please enter the collection name.", UploadAlbumActivity.this);
                    } else {
                        if (forStream == 0 && priceNum < 300) {
                            AppUtils.showErrorDialog("Error", "The price should not be lower than sh 300", UploadAlbumActivity.this);
                        } else {
                            // A cover passes when the user picked one or the prerelease supplied
                            // an image name.
                            if (mMediaUri == null && image == null) {
                                AppUtils.showErrorDialog("Error", "Please upload an image", UploadAlbumActivity.this);
                            } else {
                                if (genreList.size() < 1) {
                                    AppUtils.showErrorDialog("Error", "You have to add at least one genre", UploadAlbumActivity.this);
                                } else {
                                    if (mediaMetaDataArrayList.size()<1) {
                                        AppUtils.showErrorDialog("Error", "You have to add at least one song to upload", UploadAlbumActivity.this);
                                    } else {
                                        // Titles are checked for null only; saveAlbumDetails
                                        // repeats the check before posting.
                                        stopped = false;
                                        for (int i =0; i< mediaMetaDataArrayList.size(); i++) {
                                            if (mediaMetaDataArrayList.get(i).getMediaTitle()==null) {
                                                stopped=true;
                                                AppUtils.showErrorDialog("Error", "One of your songs has no title", UploadAlbumActivity.this);
                                                break;
                                            }
                                        }
                                        if (!stopped) {
                                            payForUploadDialog = new PayForUploadDialog(UploadAlbumActivity.this);
                                            payForUploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            payForUploadDialog.setOnDismissListener(dialog -> {
                                                if (payForUploadDialog.copyrightAccepted) {
                                                    // The isSaving guard keeps a second dismissal from
                                                    // starting a second chain while one is running.
                                                    if (!isSaving) {
                                                        isSaving = true;
                                                        uploadProgressDialog = new ProgressLogDialog(UploadAlbumActivity.this);
                                                        uploadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                        // The user cannot cancel the progress dialog.
                                                        // UploadAlbumDismissListener runs when the dialog is
                                                        // dismissed, which the save handler does on success.
                                                        uploadProgressDialog.setCancelable(false);
                                                        uploadProgressDialog.show();
                                                        uploadProgressDialog.setOnDismissListener(new UploadAlbumDismissListener(UploadAlbumActivity.this));
                                                        uploadProgressDialog.appendLog("Uploading collection", R.color.text_color);

                                                        // The two extra notes appear one and two seconds
                                                        // after the start.
                                                        handler.postDelayed(() -> uploadProgressDialog.appendLog("This may take a few minutes...", R.color.text_color), 1000);
                                                        handler.postDelayed(() -> uploadProgressDialog.appendLog("Do not switch off your internet connection...", R.color.text_color), 2000);

                                                        // Starts the chain with the track at currentIndex.
                                                        uploadNextSong();
                                                    }
                                                }
                                            });
                                            payForUploadDialog.show();
                                        }
                                    }

                                }

                            }
                        }
                    }
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_song_btn: {
                // A blank track is appended and a new adapter set, which rebinds every row from
                // the list. Typed values survive because the watchers have already stored them in
                // the tracks.
                mediaMetaDataArrayList.add(new MediaTrack());
                recyclerView.setAdapter(new SongAdapter(UploadAlbumActivity.this));


                break;
            }
            case R.id.add_photo_iv:
            case R.id.cover_art_iv: {
                // The image picker opens only when both storage permissions are granted. A denial
                // leaves the cover unchanged, and the rationale callback does nothing.
                Dexter.withActivity(this)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchFilePicker();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                            }
                        })
                        .check();
                break;
            }
            case R.id.date_layout:
                //handle date
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, selectedYear, selectedMonth, dayOfMonth) -> {
                    mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    mCalendar.set(Calendar.MONTH, selectedMonth);
                    mCalendar.set(Calendar.YEAR, selectedYear);
                    from_date_tv.setText(DateFormat.format("EEE, d MMM yyyy", mCalendar.getTime()));
                }, year, month, day);
                datePickerDialog.setTitle("Select Date");
                datePickerDialog.show();
                break;
            case R.id.time_layout:
                //handle time
                TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view, hourOfDay, selectedMinute) -> {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCalendar.set(Calendar.MINUTE, selectedMinute);
                    ass_time_tv.setText(DateFormat.format("hh:mm", mCalendar.getTime()));

                }, hour, minute, true);
                timePickerDialog.setTitle("Select Start Time");
                timePickerDialog.show();
                break;

        }
    }

    /**
     * One listener serves both radio groups, since each option has its own id. The price options
     * switch forStream and the price field; the date options switch releaseToday and the date
     * fields.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.for_sale_rb: {
                forStream = 0;
                price_layout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.for_stream_rb: {
                forStream = 1;
                price_layout.setVisibility(View.GONE);
                break;
            }
            case R.id.today_rb: {
                releaseToday = true;
                release_date_layout.setVisibility(View.GONE);
                break;
            }
            case R.id.select_date_rb: {
                releaseToday = false;
                release_date_layout.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }
    /**
     * Back asks for confirmation through confirmExit instead of closing straight away.
     */
    @Override
    public void onBackPressed() {
        this.confirmExit();
    }
}
