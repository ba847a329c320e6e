/*
 * Shows the "actionname" string extra of each broadcast it receives as a long toast, so the sender
 * chooses the displayed text.
 */
package com.brabenia.streampat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabenia.streampat.helpers.AppUtils;

public class MediaNotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getExtras().getString("actionname");
        AppUtils.showLongToast(context,action);
    }
}
