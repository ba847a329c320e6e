/*
 * Shows a preview card for a track, filled from the given JSON with artist name, title and cover
 * image. Tapping the download text turns that card into a promo video. Once storage permissions
 * are granted, it renders the card layout to a JPEG in Downloads/PromoClips and downloads the
 * track's preview audio into the same folder. It then runs FFmpeg on a background thread to loop
 * the still image over the audio into an mp4, and posts the result back to the main thread. The
 * spinner shown at the start is hidden again after an FFmpeg success or failure, a download error,
 * or an exception while writing the image. The click path relies on onCreate having already bound
 * image_layout and spin_kit.
 */
package com.brabenia.streampat.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.arasthel.asyncjob.AsyncJob;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.image.ProgressImageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

public class GeneratePreviewDialog extends Dialog implements View.OnClickListener {
    private Button change_password_btn,cancel_btn;
    private EditText new_password_et;
    private TextView song_name_tv,full_name_tv,download_tv;
    private ImageView profile_iv;
    private LinearLayout image_layout;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Passed to every displayImage call as the loading listener for the cover image.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();
    private Context context;
    private Activity activity;
    private EditText phone_number_et,amount_et;
    private SpinKitView spin_kit;
    /**
     * Track data read by key: "fullName" and "title" for the text, "image" for the cover,
     * "musicId" for the audio file name and "source" for the preview path on the server.
     */
    private JsonObject jsonObject;
    private User session;
    private ProgressBar progress;

    public GeneratePreviewDialog(Context context, JsonObject jsonObject) {
        super(context);
        // The cast means the context must be an Activity, because the Dexter permission request
        // below is also started from it.
        activity = (Activity) context;
        this.context = context;
        this.jsonObject = jsonObject;
    }

    /**
     * Measures with UNSPECIFIED in both directions, so the view takes its natural content size
     * rather than its on-screen bounds. It then lays the view out at the origin and draws it into
     * an ARGB_8888 bitmap of exactly that size. If the measured width or height is 0,
     * Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap captureView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return returnedBitmap;
    }


    /**
     * Reuses the error-dialog helper to show a fixed success notice.
     */
    private void showSavedMessage(String folder) {
        AppUtils.showErrorDialog("Preview Downloaded Successfully","Check your downloads folder through the file explorer",context);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.download_tv:
                // Asks for both storage permissions at once. The listener runs after the user
                // answers, and work continues only if every permission is granted; otherwise the
                // tap does nothing further.
                Dexter.withActivity((Activity) context)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {

                                    spin_kit.setVisibility(View.VISIBLE);
                                    AppUtils.showLongToast(context,"Generating...Might cause a little hang. Just wait");

                                    String downloadPath = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DOWNLOADS).toString();
                                    File myDir = new File(downloadPath+"/PromoClips");
                                    // Creates the PromoClips folder and any missing parents if
                                    // they do not exist.
                                    myDir.mkdirs();

                                    // Picks the image name from a random number between 0 and
                                    // 9999; for example, 4821 gives "4821.jpg". If a file with
                                    // that name already exists, it is deleted first and then
                                    // overwritten.
                                    int n = 10000;
                                    Random generator = new Random();
                                    n = generator.nextInt(n);

                                    String fname = n+".jpg";
                                    File file = new File(myDir, fname);

                                    Log.e("dssf", ""+file);
                                    if (file.exists()){
                                        file.delete();
                                    }

                                    try {
                                        // The card is captured and written at JPEG quality 90. The
                                        // stream is flushed and closed before the download starts,
                                        // because FFmpeg later reads this file.
                                        FileOutputStream out = new FileOutputStream(file);
                                        Bitmap bitmap = captureView(image_layout);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        out.flush();
                                        out.close();

                                        // For example, a musicId of 77 gives "prev_77.mp3" in the
                                        // same PromoClips folder.
                                        String songName = "prev_" + AppUtils.getJsonString("musicId",jsonObject) + ".mp3";

                                        Log.e("xxxxxxxxxxxxx", "Downloading");
                                        // The download URL is the previews path plus the track's
                                        // "source" value. PRDownloader writes the file to
                                        // downloadPath/PromoClips under songName, and its
                                        // callbacks arrive after the file is complete.
                                        PRDownloader.download( "https://service.example/app_reloaded/tracks/previews/"+ AppUtils.getJsonString("source",jsonObject),
                                                downloadPath +"/PromoClips", songName ).build().start(new OnDownloadListener() {
                                            @Override
                                            public void onDownloadComplete() {
                                                Log.e("xxxxxxxxxxxxx", "File Download song 1");

                                                // Rebuilds the exact paths the image and audio were
                                                // written to, so FFmpeg can take them as its two
                                                // inputs.
                                                String filePath = Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_DOWNLOADS).toString()+"/PromoClips/"+fname;

                                                String songPath = Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_DOWNLOADS).toString()+"/PromoClips/"+songName;

                                                // Whitespace is removed only for the output name;
                                                // for example, "prev_a b.mp3" yields
                                                // "out-prev_ab.mp3.mp4".
                                                String compactSongName = songName.replaceAll("\\s+", "");

                                                String outPath = Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_DOWNLOADS)+"/PromoClips/"+"/out-"+compactSongName+".mp4";

                                                // Loops the still image over the audio preview into an mp4
                                                String ffmpegCommand = "-loop 1 -y -i "+ filePath +" -i " + songPath+ " -shortest "+outPath;
                                                // An earlier output with the same name is deleted
                                                // before encoding. The -y flag in the command would
                                                // also let FFmpeg overwrite it.
                                                File outFile = new File(outPath);
                                                if (outFile.exists()){
                                                    if (outFile.delete()){
                                                        Log.e("xxxxxxxxxxxxx", "File Deleted.");

                                                    }
                                                }

                                                // FFmpeg.execute blocks until encoding finishes, so
                                                // it runs off the main thread. Its return code is
                                                // then handed back to the main thread, because the
                                                // spinner, toasts and dialogs must be touched there.
                                                AsyncJob.doInBackground(() -> {
                                                int rc = FFmpeg.execute(ffmpegCommand);
                                                AsyncJob.doOnMainThread(() -> {
                                                // A return code of 0 means FFmpeg succeeded; any
                                                // other value is treated as a failure.
                                                if (rc == 0) {
                                                    spin_kit.setVisibility(View.GONE);

                                                    Log.e("xxxxxxxxxxxxx", "Command execution completed successfully.");
                                                    AppUtils.showLongToast(context,"Promo video created successfully");
                                                    // Shows the saved notice 5000 ms after the success
                                                    // toast, using a Handler on the main looper this
                                                    // code is running on.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showSavedMessage(downloadPath+"/PromoClips");
                                                        }
                                                    },5000);

                                                } else {
                                                    spin_kit.setVisibility(View.GONE);

                                                    AppUtils.showErrorDialog("Command error","",context);

                                                    Log.e("xxxxxxxxxxxxx", String.format("Command execution failed with rc=%d and the output below.", rc));
                                                    // Writes FFmpeg's captured output from the failed
                                                    // run to the log at error level.
                                                    Config.printLastCommandOutput(Log.ERROR);
                                                }
                                                });
                                                });

                                            }
                                            @Override
                                            public void onError(com.downloader.Error anError) {
                                                spin_kit.setVisibility(View.GONE);
                                                // If the server gave no error message, the string
                                                // concatenation displays "null".
                                                AppUtils.showErrorDialog("Error",""+anError.getServerErrorMessage(),context);
                                                Log.e("zzzzzz", "File Download Error");

                                            }
                                        });
                                    }
                                    catch (Exception e){
                                        spin_kit.setVisibility(View.GONE);
                                        AppUtils.showErrorDialog("Err",""+e.toString(),context);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
                        }).check();
                break;
            case R.id.cancel_btn:
                cancel();
        }
    }

    /**
     * Binds the views, fills the name and title from the JSON, hooks the download text to onClick
     * and starts the cover image load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_generate_preview);

        profile_iv = findViewById(R.id.profile_iv);
        full_name_tv = findViewById(R.id.full_name_tv);
        image_layout = findViewById(R.id.image_layout);
        download_tv = findViewById(R.id.download_tv);
        spin_kit = findViewById(R.id.spin_kit);
        song_name_tv = findViewById(R.id.song_name_tv);

        full_name_tv.setText(AppUtils.getJsonString("fullName",jsonObject));
        song_name_tv.setText(AppUtils.getJsonString("title",jsonObject));
        download_tv.setOnClickListener(this);

        // The album_art3 drawable stands in while the image loads, for an empty URI and on
        // failure. Images are cached in memory and on disk, and decoded as RGB_565, which uses two
        // bytes per pixel instead of four.
        DisplayImageOptions.Builder cb = new DisplayImageOptions.Builder();
        cb.showImageOnLoading(R.drawable.album_art3);
        cb.showImageForEmptyUri(R.drawable.album_art3);
        cb.showImageOnFail(R.drawable.album_art3);
        cb.cacheInMemory(true);
        cb.cacheOnDisk(true);
        cb.considerExifParams(true);
        cb.bitmapConfig(Bitmap.Config.RGB_565);
        options = cb.build();
        // The cover URL is the track_images path plus the track's "image" value.
        imageLoader.displayImage("https://service.example/app_reloaded/track_images/" + AppUtils.getJsonString("image",jsonObject), profile_iv, options, animateFirstListener);

    }

}
