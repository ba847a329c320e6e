// Stand-in for the Pix image picker: no camera screen; asks the system's document picker for the pictures, copies them under the options' path in the app's files and returns their file paths.
package com.fxn.pix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Pix extends Activity {
    public static final String IMAGE_RESULTS = "image_results";
    private Options options;

    public static void start(Activity context, Options options) {
        context.startActivityForResult(new Intent(context, Pix.class).putExtra("options", options), options.requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = (Options) getIntent().getSerializableExtra("options");
        if (options.screenOrientation != -1) setRequestedOrientation(options.screenOrientation);
        if (savedInstanceState != null) return;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, options.excludeVideos ? new String[]{"image/*"} : new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.count > 1), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> picked = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null && data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        else if (resultCode == RESULT_OK && data != null && data.getData() != null) picked.add(data.getData());
        ArrayList<String> paths = new ArrayList<>();
        try {
            File dir = new File(getExternalFilesDir(null), options.path);
            dir.mkdirs();
            // Picks beyond options.count are silently dropped here, whereas Pix's own gallery
            // stops the user at that count.
            for (Uri uri : picked.subList(0, Math.min(options.count, picked.size()))) {
                File file = new File(dir, System.currentTimeMillis() + "_" + uri.getLastPathSegment().replaceAll("[^\\w.-]", "_"));
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                paths.add(file.getAbsolutePath());
            }
        } catch (Exception e) {
            paths.clear();
        }
        if (paths.isEmpty()) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putStringArrayListExtra(IMAGE_RESULTS, paths));
        finish();
    }
}
