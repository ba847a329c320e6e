/*
 * Builds paths under the app's private storage and moves byte arrays to and from files. The Audio
 * directory is where AudioCipher.decryptFile looks for a track's file. readFileBytes and
 * writeFileBytes catch and print their I/O errors, so callers get no exception: reading a missing
 * file gives an empty array, and a failed write is not reported.
 */
package com.brabenia.streampat.crypto;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

    public static File createTempFile(Context context, byte[] encryptedData) throws IOException {

        // The temp name gets a generated middle part plus the .mp3 suffix inside the cache
        // directory; deleteOnExit removes the file only when the VM exits normally.
        File outputFile = File.createTempFile("temp", ".mp3", context.getCacheDir());
        outputFile.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(outputFile);
        fos.write(encryptedData);
        fos.close();

        return outputFile;
    }

    public static final String getAudioDir(Context context) {
        // getDir creates the private directory if it does not exist yet, so the returned path can
        // be written to at once.
        return context.getDir("Audio", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static final String getAudioFilePath(Context context, String fileName) {
        return getAudioDir(context) + File.separator + fileName;
    }

    /** Directory that downloads for mixing are saved under. */
    public static String getDownloadPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getFilePath(Context context, String fileName) {
        return getDownloadPath(context) + File.separator + fileName;
    }

    public static FileDescriptor getFileDescriptor(Context context, byte[] encryptedData) throws IOException {
        File file = createTempFile(context, encryptedData);

        // The stream is left open because closing it would invalidate the returned descriptor.
        return new FileInputStream(file).getFD();
    }

    /**
     * Read file to byte array
     *
     * @return File contents as byte array
     */
    public static byte[] readFileBytes(String filePath) {

        File file = new File(filePath);
        // The buffer is sized from the file length; a missing file has length 0, so after the
        // caught exception an empty array is returned.
        byte[] buffer = new byte[(int) file.length()];
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(buffer);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public static void writeFileBytes(byte[] buffer, String filePath) {

        try {

            // An existing file at the path is overwritten, not appended to.
            File file = new File(filePath);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(buffer);
            bos.flush();
            bos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
