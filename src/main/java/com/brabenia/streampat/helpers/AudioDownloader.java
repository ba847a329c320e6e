package com.brabenia.streampat.helpers;

import android.content.Context;
import android.util.Log;

import c.d.c_2;
import c.d.g_2;

import com.brabenia.streampat.crypto.AudioCipher;
import com.brabenia.streampat.crypto.FileHelper;

import java.io.File;

public class AudioDownloader {

    Context context;

    public AudioDownloader(Context context) {
        this.context = context;
    }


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
        String decryptedFile = FileHelper.getAudioFilePath(context, fileName);
        File file = new File(decryptedFile);
        if (AudioCipher.decryptFile(context, fileName) != null && file.exists())
            return;

        Log.e("zzzzzz", "Downloading audio file..." + fileName);

        g_2.b(source, FileHelper.getAudioDir(context), fileName)
                .a()
                .G(new c_2() {
                    @Override
                    public void a() {
                        Log.e("zzzzzz", "File Download complete");
                        if (encryptFile(fileName)) {
                            Log.e("zzzzzz", "File " + fileName + " encrypted successfully.");
                        }
                    }

                    @Override
                    public void b(c.d.a_2 error) {
                        Log.e("zzzzzz", "File Download Error");
                    }
                });
    }
}
