// Stand-in for the Facebook SDK's FacebookSdk: no Facebook service, it only remembers the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
