// Stand-in for Android-Image-Cropper's CropImageActivity: no crop window; crops the picture's centre to the fixed aspect ratio (if one is set), saves it as a JPEG in the cache and returns its Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        int[] aspect = getIntent().getIntArrayExtra("aspect");
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("Cannot decode " + getIntent().getData());
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Keeps the largest centred region at the ratio without asking the user, where the
            // library's crop window lets the user place it; 400×300 at 1:1 gives 300×300 from x
            // 50.
            if (aspect != null && w * aspect[1] > h * aspect[0]) w = h * aspect[0] / aspect[1];
            else if (aspect != null) h = w * aspect[1] / aspect[0];
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            File file = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, result.putExtra("uri", Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(204, result.putExtra("error", e));
        }
        finish();
    }
}
