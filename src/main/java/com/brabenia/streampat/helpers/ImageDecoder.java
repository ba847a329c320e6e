/*
 * Decodes in two stages: a power-of-two sampled decode that keeps memory low, then exact scaling
 * down to maxDimen.
 */
package com.brabenia.streampat.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecoder {

    /** Decodes an image so that neither side exceeds maxDimen, keeping its proportions. */
    public static Bitmap decodeScaledToSize(byte[] data, int maxDimen) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // For 5000x3000 and maxDimen 1000, the sample grows to 4 (5000/8 is under 1000), decoding
        // 1250x750, which the scaling below brings to 1000x600.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxDimen) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= maxDimen) {
            return bitmap;
        }
        float scale = (float) maxDimen / largest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
