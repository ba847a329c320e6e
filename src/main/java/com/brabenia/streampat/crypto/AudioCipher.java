/*
 * Encrypts and decrypts audio bytes with AES in CBC mode with PKCS5 padding through the BC
 * provider, using one app-wide AES key kept as a Base64 string in SecretKeyStore. getInstance must
 * run before the instance key methods, because it binds the shared key store they read and write.
 * decryptFile ties the parts together: it reads a file from FileHelper's Audio directory, fetches
 * or creates the key, and decrypts, turning any failure into null.
 */
package com.brabenia.streampat.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AudioCipher {
    public static AudioCipher instance;
    private static SecretKeyStore secretKeyStore;

    /**
     * Lazily creates the shared instance and binds the key store once, so the Context of the first
     * call decides which preferences back the key.
     */
    public static AudioCipher getInstance(Context context) {
        if (instance == null) {
            instance = new AudioCipher();
        }
       if (AudioCipher.secretKeyStore == null) {
            AudioCipher.secretKeyStore = SecretKeyStore.getInstance(context);
        }
        return instance;
    }

    /**
     * Returns the stored key decoded from Base64 when one exists; otherwise generates a fresh
     * 256-bit AES key and saves it, so later calls decode that same key instead of generating
     * another.
     */
    public SecretKey getOrCreateSecretKey() {
        String secretKeyStr = AudioCipher.secretKeyStore.getSecretKey();
        if (secretKeyStr != null && !secretKeyStr.isEmpty()) {
            byte[] keyBytes = Base64.decode(secretKeyStr, Base64.NO_WRAP);
            return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        } else {
            SecureRandom secureRandom = new SecureRandom();
            KeyGenerator keyGenerator = null;
            try {
                keyGenerator = KeyGenerator.getInstance("AES");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            keyGenerator.init(256, secureRandom);
            SecretKey newSecretKey = keyGenerator.generateKey();
            saveSecretKey(newSecretKey);
            return newSecretKey;
        }
    }

    /**
     * Save a SecretKey to SharedPreferences
     */
    public void saveSecretKey(SecretKey key) {
        // NO_WRAP keeps the encoded key on one line, matching the NO_WRAP decode in
        // getOrCreateSecretKey.
        String keyBase64 = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        AudioCipher.secretKeyStore.saveSecretKey(keyBase64);
    }

    public static byte[] encryptBytes(SecretKey secretKey, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key's raw bytes are rewrapped as an AES spec, so the same bytes are used as an AES
        // key whatever kind of SecretKey was passed in.
        byte[] rawSks = secretKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(rawSks, 0, rawSks.length, "AES");


        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC"); // Encryption
        // The IV is built from the cipher's block size exactly as in decryptBytes; data only
        // decrypts when both sides use the same key and the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(data);
    }

    public static byte[] decryptFile(Context context, String fileName) {
        byte[] decryptedData = null;

        Log.e("zzzzzz", "Decrypting file..." + fileName);

        try {
            String filePath = FileHelper.getAudioFilePath(context, fileName);
            byte[] encryptedData = FileHelper.readFileBytes(filePath);
            AudioCipher audioCipher = AudioCipher.getInstance(context);
            decryptedData = decryptBytes(audioCipher.getOrCreateSecretKey(), encryptedData);

            Log.e("zzzzzz", "Decrypted ");

        } catch (Exception e) {
            // Any exception, whether from a missing file, a key that does not match or bad
            // padding, ends here with null; PlaylistFragment takes null as the cue to download the
            // track.
            decryptedData = null;
            Log.e("zzzzzz", "File Decryption failed.\nException: " + e.getMessage());
        }

        return decryptedData;
    }

    public static byte[] decryptBytes(SecretKey secretKey, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC"); // Decryption
        // Input must be a whole number of 16-byte AES blocks, as encryptBytes produces; otherwise
        // doFinal throws and the caller's exception handling takes over.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));

        return cipher.doFinal(data);
    }
}
