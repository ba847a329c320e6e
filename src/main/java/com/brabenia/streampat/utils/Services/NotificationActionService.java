/*
 * Turns notification button broadcasts into commands on the player held statically by
 * MainActivity, creating that player first if none exists. The action string selects next,
 * previous, or playing MainActivity.currentSong; any other action is logged and ignored.
 */
package com.brabenia.streampat.utils.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brabenia.streampat.activity.MainActivity;

public class NotificationActionService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(MainActivity.audioPlayer == null){
            MainActivity.initPlayer();
        }

        Log.e("reeeeeee", intent.getAction());
        switch (intent.getAction()) {
            case "actionnext":

                MainActivity.audioPlayer.playNext();
                break;
            case "actionprevious":
                MainActivity.audioPlayer.playPrevious();

                break;
            case "actionplay":
                MainActivity.audioPlayer.play(MainActivity.currentSong);

                break;
        }
    }
}
