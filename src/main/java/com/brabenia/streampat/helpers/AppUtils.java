/*
 * Static helpers shared across the app: UI messages and screen starts, JSON and number formatting,
 * bitmap scaling and Base64, and database-backed actions for the signed-in user. Database work
 * goes through DatabaseRequests with a callback in which code 1 means the request succeeded. The
 * notification helpers first run a caller-given query, then act once on the rows it returns. Only
 * recordStreamUsage uses the three static stream fields, which carry listening time from one call
 * to the next.
 */
package com.brabenia.streampat.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.crypto.FileHelper;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.utils.gcm.GcmSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * State for recordStreamUsage: the track of the previous call, its elapsedRealtime tick, and
     * milliseconds not yet turned into whole seconds.
     */
    private static String streamTrackId;
    private static long streamTick, streamMillis;

    // ------- messages -------

    public static void showErrorDialog(final String title, final String message, final Context context) {
        // Logged at once; the dialog itself is posted to the main looper so request callbacks on
        // any thread can call this.
        Log.e(TAG, title + ": " + message);
        new Handler(Looper.getMainLooper()).post(() -> {
            Context base = context;
            while (base instanceof ContextWrapper && !(base instanceof Activity)) base = ((ContextWrapper) base).getBaseContext();
            // No dialog for a non-activity context or a finishing activity; the message then only
            // reaches the log.
            if (!(base instanceof Activity) || ((Activity) base).isFinishing()) return;
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void logError(String title, String message, Context context) {
        Log.e(TAG, title + ": " + message);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    // ------- screens -------

    public static void startActivity(Context context, Class<?> activity) {
        start(context, new Intent(context, activity));
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startActivityClearTask(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        // CLEAR_TASK with NEW_TASK removes the current task's screens, so Back cannot return to
        // them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus the decor view still supplies a window token for hiding the
        // keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds dp times the display density, for example 80 dp at density 2.75 gives 220 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Lifts the floating button above the collapsed player bar. */
    public static void setFabMargins(Context context, View fab) {
        if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = dpToPx(context, 80);
            fab.requestLayout();
        }
    }

    // ------- JSON and text -------

    /** The field as text: "" when the key is missing, "null" for a JSON null. */
    public static String getJsonString(String key, JsonObject object) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null) return "";
        // Primitives come back unquoted; objects and arrays come back as their JSON text.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** An empty object when the text is not a JSON object. */
    public static JSONObject parseJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static double roundToDecimals(double value, int decimals) {
        // NaN and infinities are returned unchanged because BigDecimal cannot represent them.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // BigDecimal.valueOf works from the decimal text of the double, so 2.675 at 2 decimals
        // rounds to 2.68.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatNumber(String number) {
        try {
            // For example "1234.5" becomes "1,234.50", using the default locale's separators.
            return new DecimalFormat("#,##0.00").format(Double.parseDouble(number));
        } catch (NumberFormatException | NullPointerException e) {
            // Null or non-numeric text shows as "0.00".
            return "0.00";
        }
    }

    public static String formatDuration(long millis) {
        // Whole seconds only, for example 125000 ms gives "02:05".
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Text after the last dot: "a.b.mp3" gives "mp3"; no dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // matches() needs the whole string to fit: an optional leading "+" and then 9 to 15
        // digits, with no spaces or dashes.
        return phoneNumber != null && phoneNumber.matches("\\+?[0-9]{9,15}");
    }

    /** A MySQL REGEXP matching any of the typed words, in lower case. */
    public static String toSearchKey(String text) {
        StringBuilder key = new StringBuilder();
        // Trimming first avoids an empty leading word; blank text yields "".
        for (String word : text.toLowerCase().trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (key.length() > 0) key.append('|');
            // Escapes regex metacharacters so they match literally; "Love  c++" becomes
            // "love|c\+\+".
            key.append(word.replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1"));
        }
        return key.toString();
    }

    // ------- bitmaps and Base64 -------

    public static Bitmap downloadBitmap(String url) {
        // Any failure, from a bad URL to a read error, is logged and gives null.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "downloadBitmap " + url + ": " + e);
            return null;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap rather than a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap needs at least 1 pixel
        // per side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Decodes the picked image, sampled down to about 1024 pixels on its longer side. */
    public static Bitmap loadScaledBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size; the stream is opened again for the real decode
            // because the first pass consumed it.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1024) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadScaledBitmap " + uri + ": " + e);
            return null;
        }
    }

    public static Bitmap scaleBitmapToMax(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // An image that already fits is returned as the same object.
        if (Math.max(width, height) <= maxSize) return bitmap;
        float ratio = (float) maxSize / Math.max(width, height);
        // Keeps proportions, for example 3000x2000 with maxSize 1000 gives 1000x667.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String encodeFileToBase64(File file) {
        return Base64.encodeToString(FileHelper.readFileBytes(file.getPath()), Base64.NO_WRAP);
    }

    /** The image file as a JPEG of the given quality, at most maxSize pixels on its longer side. */
    public static String encodeScaledFileToBase64(File file, int quality, int maxSize) {
        return Base64.encodeToString(ImageCompressor.compressToJpeg(FileHelper.readFileBytes(file.getPath()), quality, maxSize), Base64.NO_WRAP);
    }

    // ------- the signed-in user -------

    public static void refreshCurrentUser(Context context) {
        refreshCurrentUser(context, null);
    }

    /** Reloads the signed-in user's row into the stored current user, then hands the answer on. */
    public static void refreshCurrentUser(final Context context, final ResultCallback callback) {
        String userId = User.getCurrentUser().getObjectId();
        // With no signed-in user nothing is sent and the callback is never called.
        if (userId == null) return;
        DatabaseRequests.query(context, "SELECT * FROM Users WHERE userId = '" + SqlEscaper.escape(userId) + "'", (result, code) -> {
            // The stored user is replaced only when the request succeeds and the answer's "error"
            // is 0; a missing "error" counts as 1. The callback gets the answer in every case.
            if (code == 1 && parseJsonObject(result).optInt("error", 1) == 0) {
                User user = new User();
                user.loadFromJson(result);
                FileStorage.saveToPreferences(context, "currentUser", user);
            }
            if (callback != null) callback.onResult(result, code);
        });
    }

    /** Full tracks play for a signed-in user with an active plan, who bought the song (or its album), or who owns it. */
    public static boolean canPlayMusic(MediaTrack track) {
        User user = User.getCurrentUser();
        String userId = user.getObjectId();
        if (userId == null || track == null) return false;
        // boughtSongs is a comma-separated id list matched by whole id; an empty list splits into
        // one empty entry, which matches no track id.
        return "1".equals(user.getString("hasActiveSubscription"))
                || userId.equals(track.getArtistId())
                || Arrays.asList(user.getString("boughtSongs").split(",")).contains(track.getMediaId());
    }

    /** The collection is the signed-in user's own, or in the user's playlist collections (bought or got with a voucher). */
    public static boolean isCollectionBought(String collectionId, String artistId) {
        String userId = User.getCurrentUser().getObjectId();
        if (userId == null || collectionId == null) return false;
        if (userId.equals(artistId)) return true;
        try {
            // Reads the stored collections list through the application context; when nothing is
            // stored the empty text raises JSONException and the result is false.
            JSONArray collections = new JSONArray(new TinyDB(com.brabenia.streampat.TurnAppMusicApplication.getAppContext()).getString("localMyCollections"));
            for (int i = 0; i < collections.length(); i++) {
                JSONObject row = collections.getJSONObject(i);
                // Only rows saved for this same user count, so data left by another account on the
                // device does not.
                if (collectionId.equals(row.optString("collectionId")) && userId.equals(row.optString("userId"))) return true;
            }
        } catch (JSONException e) {
            // no playlist collections stored
        }
        return false;
    }

    // ------- music -------

    /** Adds the seconds played since the last call to the song's count for this week, which MainActivity uploads. */
    public static void recordStreamUsage(Context context, MediaTrack track) {
        if (track == null || track.getMediaId() == null) return;
        long now = SystemClock.elapsedRealtime(), gap = now - streamTick;
        // Time counts only between calls for the same track under 5 seconds apart; the first call,
        // a track change or a longer pause only resets the tick.
        if (track.getMediaId().equals(streamTrackId) && gap > 0 && gap < 5000) streamMillis += gap;
        streamTrackId = track.getMediaId();
        streamTick = now;
        // Storage is written only once a full second has built up.
        if (streamMillis < 1000) return;
        TinyDB streamsDB = new TinyDB(context);
        ArrayList<Object> streams = streamsDB.getList("streamObjects", WeeklyCounter.class);
        WeeklyCounter counter = new WeeklyCounter(track.getMediaId());
        // An existing counter is found through WeeklyCounter.equals against a new counter for this
        // media id.
        int index = streams.indexOf(counter);
        if (index >= 0) counter = (WeeklyCounter) streams.get(index);
        else streams.add(counter);
        // For example 2500 ms adds 2 to the count and keeps 500 ms for the next call.
        counter.addCount((int) (streamMillis / 1000));
        streamMillis %= 1000;
        // The whole list is written back because getList returns freshly parsed objects.
        streamsDB.putList("streamObjects", streams);
    }

    public static void shareMusic(Context context, MediaTrack track) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, track.getMediaTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, track.getMediaTitle() + " - " + track.getArtistFullName() + "\n" + track.getPreviewUrl());
        start(context, Intent.createChooser(sendIntent, "Share via"));
    }

    public static void addToPlaylist(MediaTrack track, final Context context) {
        String userId = User.getCurrentUser().getObjectId();
        if (userId == null) { // sign in first (named, so that this class does not pull the sign-up screen into every build)
            start(context, new Intent().setClassName(context, "com.brabenia.streampat.dialogs.SignUpDialog"));
            return;
        }
        String user = SqlEscaper.escape(userId), music = SqlEscaper.escape(track.getMediaId());
        // INSERT ... SELECT FROM DUAL WHERE NOT EXISTS adds the row only when this user and track
        // are not already paired, so repeated taps create no duplicates.
        DatabaseRequests.insert(context, "INSERT INTO PlayLists (userId, musicId) SELECT '" + user + "', '" + music + "' FROM DUAL"
                + " WHERE NOT EXISTS (SELECT id FROM PlayLists WHERE userId = '" + user + "' AND musicId = '" + music + "')", (result, code) -> {
            if (code == 1) showLongToast(context, "Added to playlist");
            else showErrorDialog("Could not add to playlist", result, context);
        });
    }

    /** Sends the request on its own queue, whose threads stop once the request is done. */
    public static void sendOnce(RequestQueue queue, Request<?> request) {
        // The listener stops this queue after any request finishes, so the queue serves this one
        // request.
        queue.addRequestFinishedListener(done -> queue.stop());
        queue.add(request);
    }

    // ------- notifications to the users an SQL query selects -------

    private static void forEachRow(Context context, String sql, final RowsCallback callback, Object... params) {
        DatabaseRequests.query(context, sql, (result, code) -> {
            // Expects the rows under "object"; a failed request, a missing array or no rows skips
            // the callback.
            JSONArray rows = parseJsonObject(result).optJSONArray("object");
            if (code == 1 && rows != null && rows.length() > 0) callback.onRows(rows);
        }, params);
    }

    private interface RowsCallback {
        void onRows(JSONArray rows);
    }

    /** Sends a push message to the Firebase token of each user the query selects. */
    public static void sendPushNotification(String sql, final String title, final String message, final Context context, final int notificationType, final String imageUri, Object... params) {
        forEachRow(context, sql, rows -> {
            StringBuilder tokens = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                String token = rows.optJSONObject(i).optString("firebaseToken");
                // Users without a token, or with the text "null", are skipped.
                if (token.isEmpty() || token.equals("null")) continue;
                if (tokens.length() > 0) tokens.append(',');
                // Each token is JSON-quoted and comma-joined, for example "a","b", so one send
                // reaches every selected user.
                tokens.append(JSONObject.quote(token));
            }
            if (tokens.length() > 0) new GcmSender(context).sendNotification(title, message, tokens.toString(), imageUri, notificationType);
        }, params);
    }

    /** Stores a notification from the signed-in user for each user the query selects. */
    public static void postFeedbackRequest(String sql, final String message, final Context context, final int notificationType, final String musicId, Object... params) {
        // The sender is read when the call is made, not when the rows arrive.
        final String senderId = User.getCurrentUser().getObjectId();
        forEachRow(context, sql, rows -> {
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                String receiverId = rows.optJSONObject(i).optString("userId");
                if (receiverId.isEmpty() || receiverId.equals("null")) continue;
                // Builds one multi-row VALUES list such as ('s', 'r1', 'm', 3, 'hi'), ('s', 'r2',
                // 'm', 3, 'hi') so a single insert covers every receiver.
                values.append(values.length() > 0 ? ", (" : "(").append(sqlValue(senderId)).append(", ").append(sqlValue(receiverId)).append(", ")
                        .append(sqlValue(musicId)).append(", ").append(notificationType).append(", ").append(sqlValue(message)).append(')');
            }
            if (values.length() > 0) DatabaseRequests.insert(context, "INSERT INTO Notifications (senderId, receiverId, musicId, notificationType, message) VALUES " + values, (result, code) -> {
                if (code != 1) Log.e(TAG, "postFeedbackRequest: " + result);
            });
        }, params);
    }

    private static String sqlValue(String value) {
        // Null becomes the unquoted SQL NULL; other text is escaped and single-quoted.
        return value == null ? "NULL" : "'" + SqlEscaper.escape(value) + "'";
    }
}
