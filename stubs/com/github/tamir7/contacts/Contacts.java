// Stand-in for the tamir7 Contacts library: entry point to queries over the device's contacts provider.
package com.github.tamir7.contacts;

import android.content.Context;

public class Contacts {
    static Context context;

    public static void initialize(Context context) {
        Contacts.context = context.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context.getContentResolver());
    }
}
