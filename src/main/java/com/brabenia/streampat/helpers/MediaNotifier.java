/*
 * Posts the media-player notification with previous, play and next buttons for a track, on API 26
 * and later only. show builds it at once from the track's cached bitmap or the launcher icon; when
 * no bitmap is cached it downloads the artwork on a background job, stores it on the track,
 * optionally writes the track back into MainActivity.songQueue, and rebuilds on the main thread.
 * buildNotification posts under id 1, so each call replaces the previous notification, and keeps
 * the result in the static notification field.
 */
package com.brabenia.streampat.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.utils.Services.NotificationActionService;

public class MediaNotifier {
    /**
     * Holds the most recently built notification; overwritten on every buildNotification call.
     */
    public static Notification notification;
    public static void show(final Context context, final MediaTrack track, final int playIcon, final int index, final int lastIndex, int queueFlag){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }


        if (track == null){
            Log.e("sdfsdds", "mediametadata is null");
            return;
        }


        if ( track.getImageBitmap()!= null){
            buildNotification(context, track, playIcon, index, lastIndex, track.getImageBitmap());
        }else {
            // The first build shows the launcher icon so the notification appears without waiting
            // for the artwork download.
            buildNotification(context, track, playIcon, index, lastIndex, null); //get default bitmap
            /*let us perform a process in the background*/
            AsyncJob.doInBackground(() -> {
                final Bitmap bitmap = AppUtils.downloadBitmap(track.getMediaArt());
                track.setImageBitmap(bitmap);
                // When queueFlag is 0, the queue entry with the same media id is replaced by this
                // track, so the downloaded bitmap is kept there; only the first match changes.
                if (queueFlag == 0){
                    for (int x = 0; x < MainActivity.songQueue.size(); x++){
                        if (MainActivity.songQueue.get(x).getMediaId().equals(track.getMediaId())){
                            MainActivity.songQueue.set(x, track);
                            break;
                        }
                    }
                }
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        buildNotification(context, track, playIcon, index, lastIndex, bitmap);
                    }
                });
            });

        }



    }


    /**
     * Index 0 disables previous and index equal to lastIndex disables next, each by icon 0 and a
     * null PendingIntent; with index 0 and lastIndex 0 both are disabled, leaving only play.
     */
    private static void buildNotification(Context context, MediaTrack track,int playIcon, int index, int lastIndex, Bitmap bitmap){
        Intent actionIntent;
        androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(context);
        MediaSessionCompat mediaSession = new MediaSessionCompat(context,"tag");
        /*create ways in which notification can be manipulated by user */

        /*create previous notification button*/
        int prevIcon = 0;

        PendingIntent pIntentPrev;
        if (index == 0){
            //disable prev                     //previous button
            pIntentPrev = null;
            prevIcon = 0;

        }else{
            actionIntent = new Intent(context, NotificationActionService.class).setAction("actionprevious");
            actionIntent.putExtra("actionname", "actionprevious");
            // All three broadcast PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; they
            // stay separate because their intent actions differ, while repeat calls refresh the
            // same ones.
            pIntentPrev = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            prevIcon = R.drawable.previous;

        }

        /*create play notification button*/

        actionIntent= new Intent(context, NotificationActionService.class).setAction("actionplay");
        actionIntent.putExtra("actionname", "actionplay");
        PendingIntent pIntentPlay =  PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /*create next notification button*/
        int nextIcon = 0;
        PendingIntent pIntentNext;
        if (index == lastIndex){
            nextIcon = 0;
            //disable next                       //next button
            pIntentNext = null;

        }else {
            actionIntent= new Intent(context, NotificationActionService.class).setAction("actionnext");
            actionIntent.putExtra("actionname", "actionnext");
            //next button
            pIntentNext = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nextIcon = R.drawable.next;

        }

        // With no bitmap, the launcher icon drawable is converted to a bitmap for the large icon.
        Bitmap largeIcon = bitmap == null ? AppUtils.drawableToBitmap(context.getResources().getDrawable(R.mipmap.ic_launcher5)) : bitmap;


        //Open the app when the notification is clicked
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra("fromPush", true);
        // Tapping the notification opens MainActivity with fromPush set and the current track
        // attached as an extra.
        openIntent.putExtra("currentSong", track);
        PendingIntent pendingAction = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("PlayerNotification",
                    "AudioPlayer",
                    android.app.NotificationManager.IMPORTANCE_LOW);
            // Re-creating an existing channel with the same id leaves its importance unchanged, so
            // this can run on every build.
            notificationManager.createNotificationChannel(channel);
        }

        /*Associate notification with the above actions*/
        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context,"PlayerNotification");
        notificationBuilder.setSmallIcon(R.drawable.logo_white);
        notificationBuilder.setContentTitle(track.getMediaTitle());
        notificationBuilder.setContentText(track.getArtistFullName());
        notificationBuilder.setLargeIcon(largeIcon);

        notificationBuilder.setShowWhen(true);
        notificationBuilder.setOnlyAlertOnce(true);

        /*associate the above buttons in a row*/
        notificationBuilder.addAction(prevIcon,"Previous", pIntentPrev);
        notificationBuilder.addAction(playIcon,"Play", pIntentPlay);
        notificationBuilder.addAction(nextIcon,"Next",pIntentNext);

        /*take all the constructed notification components and build the notification*/
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indexes 0, 1 and 2 refer to the actions in the order they were added: previous, play,
        // next; reordering the addAction calls changes what compact view shows.
        style.setShowActionsInCompactView(0, 1, 2);
        // A new MediaSessionCompat is made on each build, and its token ties the media style to
        // that session.
        style.setMediaSession(mediaSession.getSessionToken());
        notificationBuilder.setStyle(style);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        notificationBuilder.setContentIntent(pendingAction);
        notification = notificationBuilder.build();
        notificationManager.notify(1,notification);

    }

}
