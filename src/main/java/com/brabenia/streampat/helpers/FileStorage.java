package com.brabenia.streampat.helpers;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class FileStorage {

    // ------- Public Methods -------

    /**
     * Saves an {@link Object} to the desired file name
     *
     * @param context  app context
     * @param fileName the file name to persist the object under
     * @param object   the marshallable object to be persisted
     */
    public static void saveObject(Context context, String fileName, Object object) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(object);
            oos.close();
            fos.close();

        } catch (IOException e) {
            AppUtils.showLongToast(context, e.getMessage());
        }
    }

    /**
     * Loads an {@link Object} from a file stored on disk
     *
     * @param context  app context
     * @param fileName the name of the file to load the {@link Object} from
     * @return the read in {@link Object} or {@code null} if not found.
     */
    public static Object loadObject(Context context, String fileName) {
        Object object = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            object = ois.readObject();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void saveToPreferences(Context context, String key, Object value) {
        new TinyDB(context).putObject(key, value);
    }
}
