/*
 * Checks that an offline song copy is stored encrypted and that AudioCipher.decryptFile turns it
 * back into the original bytes. It writes a plain file at FileHelper's path, overwrites it in
 * place with AudioCipher.encryptBytes under the app's key, and reads it back. The second test
 * shows that a file name never written decrypts to null instead of throwing.
 */
package com.brabenia.streampat.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCipherTest {

    @Test
    public void offlineCopyIsStoredEncryptedAndDecryptsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Any bytes will do here. Only the round trip is checked, not that they form audio.
        byte[] song = "ID3 two seconds of a song".getBytes();
        String path = FileHelper.getAudioFilePath(context, "song1.mp3");
        FileHelper.writeFileBytes(song, path);

        // as the playlist's offline copy does once the download is done
        FileHelper.writeFileBytes(AudioCipher.encryptBytes(AudioCipher.getInstance(context).getOrCreateSecretKey(),
                FileHelper.readFileBytes(path)), path);

        // What sits on disk must differ from the plain bytes.
        assertFalse(Arrays.equals(song, FileHelper.readFileBytes(path)));
        // decryptFile takes only the file name, so it must resolve the same path and key used for
        // encryption.
        assertArrayEquals(song, AudioCipher.decryptFile(context, "song1.mp3"));
    }

    @Test
    public void aSongWithNoOfflineCopyDoesNotDecrypt() {
        assertNull(AudioCipher.decryptFile(RuntimeEnvironment.getApplication(), "never-downloaded.mp3"));
    }
}
