/*
 * Posts a music-suggestion notification from a scheduled background job and then queues the next
 * run. scheduleReminder turns a start and end hour and minute into a job execution window and
 * stores those four values in the job's extras. When the job runs, onRunJob reads them back, asks
 * the remote database for one random track, and hands it to showNotification, in some cases after
 * downloading its artwork off the main thread. Each run then schedules the next window with the
 * same four values, so the cycle continues from run to run.
 */
package com.brabenia.streampat.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.arasthel.asyncjob.AsyncJob;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.query.TrackFetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderJob extends Job {
    /**
     * Prefix of both the job tag and the reminderType extra, and also the notification channel id.
     * scheduleReminder appends a numeric tag to it, which is why onRunJob matches with startsWith
     * rather than equals.
     */
    private static final String REMINDER_TYPE_FEED = "reminderTypeFeed";
    /**
     * Value of the response's error field that marks a successful query.
     */
    private static final int ERROR_ID = 0;
    private JsonParser parser = new JsonParser();
    private Calendar calendar;
    private Date date = null;
    private TinyDB tinyDB;
    private String reminderItems;
    private String title;
    private String message;

    public ReminderJob() {
    }

    /**
     * Builds and posts one notification that opens MainActivity when tapped. notificationType
     * picks the extras, actions are added as buttons, and only the first of images is used, as the
     * big picture.
     */
    private void showNotification(int notificationId, String title, String text,
                                  String channelId, String channelName, int notificationType, ArrayList<NotificationCompat.Action> actions, Bitmap... images) {
        Intent intent;
        switch (notificationType) {
            case 2:
                intent = new Intent(getContext(), MainActivity.class);
                break;
            case 8:
                // daily music suggestion: open the suggested track
                intent = new Intent(getContext(), MainActivity.class);
                // musicId gets the raw media id before the id is scaled. For example, media id 42
                // gives musicId 42, while the notification id and the pending-intent request code
                // become 4200.
                intent.putExtra("musicId", notificationId);
                notificationId = notificationId * 100;
                Log.e("gfffff", "" + notificationType);
                break;
            default:
                intent = new Intent(getContext(), MainActivity.class);
        }

        // notificationId here is the value left by the switch, so for type 8 it is already scaled.
        intent.putExtra("fromPush", true);
        intent.putExtra("notificationId", notificationId);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Both the channel (Android 8.0 and later) and the builder (older versions) play this app
        // sound resource rather than the default notification tone.
        uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.slow_spring_board);

        NotificationCompat.Style style = null;
        // With an image, the expanded view shows it with the text as its summary; without one, the
        // expanded view shows the full text.
        if (images.length > 0) {
            Bitmap bigPicture = images[0];

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            style = bigPictureStyle;
            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.bigPicture(bigPicture);
            bigPictureStyle.setSummaryText(text);
        } else {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            style = bigTextStyle;
            bigTextStyle.bigText(text);
            bigTextStyle.setBigContentTitle(title);
        }
        // Using the notification id as the request code keeps the pending intents for different
        // tracks apart, so each one carries its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
                notificationId, intent, 0);


        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0, sound, lights and importance come from the channel rather than the
        // builder, so they are set on the channel here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(text);
            getContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
            channel.setLightColor(getContext().getResources().getColor(R.color.colorPrimary));
            channel.enableLights(true);
            channel.setDescription("Soundwave notification");
            channel.setSound(uri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getContext(), channelId)
                        .setSmallIcon(R.drawable.ic_launcher_background)
                        .setStyle(style)
                        .setContentText(text)
                        .setContentTitle(title)
                .setColor(getContext().getResources().getColor(R.color.colorAccent))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("reminder")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true);

        // Below Android 8.0 there are no channels, so the sound has to be set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(uri);
        }

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                notificationBuilder.addAction(action);
            }
        }
        Notification notification = notificationBuilder.build();
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        NotificationManagerCompat.from(getContext()).notify(notificationId, notification);
    }

    /**
     * Returns SUCCESS whether or not a track was found or shown. Only reminder types that start
     * with the feed prefix do any work; any other type returns at once.
     */
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        String reminderType = params.getExtras().getString("reminderType", "Notewise");

        calendar = Calendar.getInstance();
        tinyDB = new TinyDB(getContext());
        String title = params.getExtras().getString("title", "Notewise");
        String message = params.getExtras().getString("message", "");

        // A separate instance is used for rescheduling, since scheduleReminder reads no state of
        // this job.
        ReminderJob reminderJob = new ReminderJob();
        Log.e("dsdsa", "2");

        if (reminderType.startsWith(REMINDER_TYPE_FEED)) {
            Log.e("dsdsa", "3");
            // The window times come from the extras that scheduleReminder wrote, and any missing
            // value defaults to 0, which is midnight.
            int startHour = params.getExtras().getInt("startHour", 0);
            int startMinute = params.getExtras().getInt("startMinute", 0);
            int endHour = params.getExtras().getInt("endHour", 0);
            int endMinute = params.getExtras().getInt("endMinute", 0);
            // Picks one random track together with its owner's profile columns; the callback
            // parses the response text.
            DatabaseRequests.query(getContext(), "SELECT  Music.*, Users.username, Users.fullName, Users.profilePicture, " +
                    "Users.bio , Users.verified FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  " +
                    "ORDER BY RAND()  LIMIT 1 ", (response, responseCode) -> {
                    // Any exception while parsing or building the track, including a media id that
                    // is not a number, ends the callback with no notification.
                    try
                    {
                        JsonObject responseJson = parser.parse(response).getAsJsonObject();
                        int error = responseJson.get("error").getAsInt();
                        // Only a zero error value goes on, and the first element of the object
                        // array is taken as the track row.
                        if (error == ERROR_ID) {
                            JsonObject jsonObject =
                                    responseJson.getAsJsonArray("object").get(0).getAsJsonObject();
                            MediaTrack mediaTrack = TrackFetcher.toTrack(jsonObject, getContext());
                            // The chosen track is stored in TinyDB under notificationMusic before
                            // any notification is shown.
                            tinyDB.putObject("notificationMusic", mediaTrack);
                            // Without artwork, the notification is posted at once with the bare
                            // title and artist. With artwork, the title and artist get prefix text
                            // and the downloaded bitmap becomes the big picture.
                            if(mediaTrack.getMediaArt().isEmpty()) {
                                showNotification(Integer.parseInt(mediaTrack.getMediaId()), mediaTrack.getMediaTitle(), mediaTrack.getMediaArtist(), REMINDER_TYPE_FEED, "Daily Music Suggestion",
                                        8, null);
                            } else {
                                // download the artwork off the main thread, then notify on it
                                AsyncJob.doInBackground(() -> {
                                    Bitmap bitmap = AppUtils.downloadBitmap(mediaTrack.getMediaArt());
                                    AsyncJob.doOnMainThread(() -> {
                                        showNotification(Integer.parseInt(mediaTrack.getMediaId()), "Music suggestion: " + mediaTrack.getMediaTitle(), "by " + mediaTrack.getMediaArtist(), REMINDER_TYPE_FEED, "Daily Music Suggestion",
                                                8, null, bitmap );
                                    });
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                });

            // Rescheduling does not depend on the query's outcome, so a failed or empty response
            // still leaves the next window queued.
            reminderJob.scheduleReminder(getContext(), startHour, startMinute, endHour, endMinute);
        }
        return Result.SUCCESS;
    }

    /**
     * Queues a one-off job for the next occurrence of the given time window, replacing any pending
     * job that has the same tag.
     */
    public void scheduleReminder(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        Log.e("dsdsa", "1");
        TinyDB tinyDB = new TinyDB(context);

        // Both times are set on today's date with seconds zeroed, while milliseconds keep their
        // current value.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMinute);
        endTime.set(Calendar.SECOND, 0);

        // If today's start has already passed, the whole window moves to tomorrow. For example, at
        // 14:00 a 09:30–10:00 window becomes tomorrow's 09:30–10:00, about 19.5 to 20 hours away;
        // a start still ahead today stays today.
        if (startTime.getTime().before(Calendar.getInstance().getTime())) {
            startTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The tag is the sum of hour and minute, so 9:30 gives 39. Any start whose hour and minute
        // add up to the same number shares that tag and, through setUpdateCurrent, replaces that
        // job.
        String tag = String.valueOf(startHour + startMinute);
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("reminderType", REMINDER_TYPE_FEED + "" + tag);
        extras.putInt("startHour", startHour);
        extras.putInt("startMinute", startMinute);
        extras.putInt("endHour", endHour);
        extras.putInt("endMinute", endMinute);

        // The window is given as millisecond offsets from a single reading of the clock, so start
        // and end share the same base.
        final long nowMillis = System.currentTimeMillis();
        // The job runs only when a network connection is available, which is enforced, and retries
        // back off exponentially from 5 seconds.
        new JobRequest.Builder(REMINDER_TYPE_FEED + "" + tag)
                .setBackoffCriteria(5_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .setExtras(extras)
                .setExecutionWindow(startTime.getTimeInMillis() - nowMillis, endTime.getTimeInMillis() - nowMillis)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .setRequirementsEnforced(true)
                .build()
                .schedule();

    }
}
