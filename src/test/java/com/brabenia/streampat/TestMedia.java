package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.nononsenseapps.FilePickerActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Small real media files made with ffmpeg on the device's storage, picked the way the app's file picker does. */
public final class TestMedia {
    private TestMedia() {
    }

    /** What the platform gives each test's fresh device: the manifests' providers installed (FileProvider without the roots a previous test cached), storage permissions. */
    public static void device() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.brabenia.streampat.provider", PackageManager.GET_META_DATA));
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A 3 second stereo tone in the given file under external storage (format from its extension), with ffmpeg's extra output options. */
    public static File tone(String name, String... options) throws Exception {
        return make(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ac", "2", String.join(" ", options));
    }

    /** A small red picture under external storage. */
    public static File picture(String name) throws Exception {
        return make(name, "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1", "");
    }

    /** A 2 second test-pattern video under external storage. */
    public static File video(String name) throws Exception {
        return make(name, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=2", "-pix_fmt", "yuv420p", "");
    }

    private static File make(String name, String... args) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        for (String a : args) if (!a.isEmpty()) cmd.addAll(Arrays.asList(a.split(" ")));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /** The device's media framework knows the file's 3 s length (by its provider uri, its file uri and its path). */
    public static void knowDuration(File file) {
        List<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(file)));
        if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) uris.add(providerUri(file));
        for (Uri uri : uris)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
    }

    public static Uri providerUri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.brabenia.streampat.provider", file);
    }

    /** Runs the file picker the activity started for a result, taps the file in its start folder, and hands the result back. */
    public static void pick(Activity activity, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        RecyclerView files = picker.findViewById(R.id.files_rcv);
        waitFor(() -> {
            files.measure(0, 0);
            files.layout(0, 0, 1000, 20000);
            for (int i = 0; i < files.getChildCount(); i++)
                if (((TextView) files.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(file.getName())) {
                    files.getChildAt(i).performClick();
                    return true;
                }
            return false;
        });
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** The bytes the server serves at the url (the app's file urls). */
    public static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Gives the song a small cover picture on the server, as the song editor's upload_song_pic.php does. */
    public static void cover(String musicId) throws Exception {
        String picture = Base64.getEncoder().encodeToString(Files.readAllBytes(picture("cover" + musicId + ".png").toPath()));
        post("upload_song_pic.php", "application/x-www-form-urlencoded", ("musicId=" + musicId + "&posterImage=" + URLEncoder.encode(picture, "UTF-8")).getBytes());
    }

    /** Stores the file on the server under the name through an upload endpoint (upload_track.php also makes its preview), as the app uploads. */
    public static void store(String endpoint, File file, String name) throws Exception {
        post(endpoint, "multipart/form-data;boundary=xx",
                ("--xx\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"" + name + "\"\r\n\r\n").getBytes(),
                Files.readAllBytes(file.toPath()),
                "\r\n--xx--\r\n".getBytes());
    }

    /** Posts the parts, in order, as one body to the server's endpoint; the server must answer error 0. */
    private static void post(String endpoint, String contentType, byte[]... body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://streaming.example/app_reloaded/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            for (byte[] part : body) out.write(part);
        }
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("\"error\":0"));
        }
    }
}
