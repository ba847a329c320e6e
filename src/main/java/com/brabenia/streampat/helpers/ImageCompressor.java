/*
 * Scales image bytes via ImageDecoder.decodeScaledToSize to imageMaxDimen and re-encodes them as
 * JPEG at quality.
 */
package com.brabenia.streampat.helpers;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageCompressor {

    public static byte[] compressToJpeg(byte[] tempFileBytes, int quality, int imageMaxDimen) {
        Bitmap bitmap = ImageDecoder.decodeScaledToSize(tempFileBytes, imageMaxDimen);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bas);
        byte[] output = bas.toByteArray();
        try {
            // Closing a ByteArrayOutputStream does nothing, so the checked exception is ignored.
            bas.close();
        } catch (IOException ignored) {
        }
        return output;
    }
}
