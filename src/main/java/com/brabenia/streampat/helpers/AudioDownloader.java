/*
 * Downloads an audio file into the app's audio directory and then encrypts it in place. A static
 * set shared by all instances holds names in flight, so a repeat request for the same name is
 * dropped until the download listener clears it on completion or error; on success encryptFile
 * swaps the plain bytes for AudioCipher output.
 */
package com.brabenia.streampat.helpers;

import android.content.Context;
import android.util.Log;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import com.brabenia.streampat.crypto.AudioCipher;
import com.brabenia.streampat.crypto.FileHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;

public class AudioDownloader {

    Context context;
    private static final Set<String> downloading = ConcurrentHashMap.newKeySet(); // a second download of the same file would encrypt it twice

    public AudioDownloader(Context context) {
        this.context = context;
    }


    /**
     * Reads the whole file into memory, encrypts it with the key from getOrCreateSecretKey and
     * overwrites the same path; any exception is logged and reported as false.
     */
    private boolean encryptFile(String fileName) {
        Log.e("zzzzzz", "Encrypting file...");
        boolean isSuccessful = false;
        try {
            byte[] decryptedBytes = FileHelper.readFileBytes(FileHelper.getAudioFilePath(context, fileName));
            FileHelper.writeFileBytes(AudioCipher.encryptBytes(AudioCipher.getInstance(context).getOrCreateSecretKey(), decryptedBytes), FileHelper.getAudioFilePath(context, fileName));
            isSuccessful = true;
        } catch (Exception e) {
            Log.e("zzzzzz", "File Encryption failed.\nException: " + e.getMessage());
        }
        return isSuccessful;
    }

    public void downloadFile(String source, final String fileName) {
        String filePath = FileHelper.getAudioFilePath(context, fileName);
        File file = new File(filePath);
        // Returns early when the file exists and decrypts, or when add finds the name already in
        // the set; because of short-circuiting, add runs only when the first test fails.
        if (AudioCipher.decryptFile(context, fileName) != null && file.exists() || !downloading.add(fileName))
            return;

        Log.e("zzzzzz", "Downloading audio file..." + fileName);

        PRDownloader.download(source, FileHelper.getAudioDir(context), fileName)
                .build()
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.e("zzzzzz", "File Download complete");
                        downloading.remove(fileName);
                        if (encryptFile(fileName)) {
                            Log.e("zzzzzz", "File " + fileName + " encrypted successfully.");
                        }
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.e("zzzzzz", "File Download Error");
                        downloading.remove(fileName);
                    }
                });
    }
}
