// Stand-in for the Facebook SDK's AppEventsLogger: logs nothing, activating an app hands its context to FacebookSdk.
package com.facebook.appevents;

import android.app.Application;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        if (FacebookSdk.getApplicationContext() == null) FacebookSdk.sdkInitialize(application);
    }
}
