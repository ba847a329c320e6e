/*
 * Persists a single string, the Base64 AES key, under SECRET_KEY in the default shared
 * preferences. getInstance must be called first because it binds the static preferences;
 * getSecretKey returns null until a key has been saved.
 */
package com.brabenia.streampat.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SecretKeyStore {
    public static SharedPreferences preferences;

    public static final SecretKeyStore instance = new SecretKeyStore();

    public static SecretKeyStore getInstance(Context context) {
        if (SecretKeyStore.preferences == null) {
            SecretKeyStore.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public String getSecretKey() {
        return SecretKeyStore.preferences.getString("SECRET_KEY", null);
    }

    public void saveSecretKey(String secretKey) {
        SharedPreferences.Editor editor = SecretKeyStore.preferences.edit();
        editor.putString("SECRET_KEY", secretKey);
        // commit writes before returning, so a key saved here can be read back on the very next
        // call.
        editor.commit();
    }
}
