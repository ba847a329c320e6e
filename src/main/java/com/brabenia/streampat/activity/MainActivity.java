/*
 * Runs the app's home screen: a four-tab pager of music fragments above a sliding-up player panel
 * that shows the track held in the static currentSong. Playback goes through the shared static
 * StreamingManager, which calls the PlaybackListener methods here; they set currentSong, reset the
 * slider and times, rebind the track details and pass play state to the fragment chosen by tabNo.
 * Most player controls send clicks to one onClick switch, which votes, opens comments, toggles the
 * instrumental or starts a purchase. onCreate also checks version settings and syncs contacts, and
 * onResume starts a once-a-minute upload of saved play counts.
 */
package com.brabenia.streampat.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.arasthel.asyncjob.AsyncJob;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.AdminActivity;
import com.brabenia.streampat.ImportantMessage;
import com.brabenia.streampat.MixSongsActivity;
import com.brabenia.streampat.NotificationsActivity;
import com.brabenia.streampat.QRScannerActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.SearchActivity;
import com.brabenia.streampat.SelectUpload;
import com.brabenia.streampat.TurnAppMusicApplication;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.dialogs.CommentsDialog;
import com.brabenia.streampat.dialogs.PayAlbumDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.dialogs.UpgradeDialog;
import com.brabenia.streampat.fragments.MusicFragment;
import com.brabenia.streampat.fragments.MusicGenresFragment;
import com.brabenia.streampat.fragments.PlaylistFragment;
import com.brabenia.streampat.fragments.VideosFragment;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.DoneCallback;
import com.brabenia.streampat.helpers.MediaNotifier;
import com.brabenia.streampat.helpers.ReminderJob;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.helpers.WeeklyCounter;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.widgets.CircleImageView;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Acts as the player's callback target and as the single click listener for most views, so a new
 * clickable view needs both a setOnClickListener(this) call and a case in onClick. Much of its
 * state is static, so static helpers such as requestPlanSelection and initPlayer can reach it
 * without an instance.
 */
public class MainActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {

    /**
     * The play queue. initPlayer hands it to the player. likeSong, dislikeSong and bindSongDetails
     * find an entry by mediaId and overwrite it, so an updated track replaces the old object at
     * the same position.
     */
    public static List<MediaTrack> songQueue = new ArrayList<>();


    /**
     * Request code for the immediate in-app update flow started in checkForAppUpdate;
     * onActivityResult only acts on results that carry this code.
     */
    private static final int UPDATE_REQUEST_CODE = 68;
    LinearLayout lyricsLayout;
    private ViewFlipper view_flipper;
    private TinyDB tinyDB;
    private SlidingUpPanelLayout mLayout;
    private String profilePicture;
    /**
     * The track the panel currently shows. setCurrentSong sets it, updateProgress overwrites it
     * with the player's current track on every progress tick, and onResume can replace it with a
     * track saved for a push notification.
     */
    public static MediaTrack currentSong;

    private RelativeLayout main_content;
    private CircleImageView image_songAlbumArt;
    private ImageView profile_iv;
    private ImageView image_songAlbumArtBlur;
    /**
     * Index of the fragment that last started playback through playSong. updateFragmentSong sends
     * now-playing updates to musicFragment when it is 0 and to playListFragment for any other
     * value.
     */
    private int tabNo;

    private ImageView img_bottom_albArt;
    private TextView txt_bottom_SongName;
    private TextView txt_bottom_SongAlb;
    private RelativeLayout pgPlayPauseLayout;
    private RelativeLayout slideBottomView;
    private LineProgress lineProgress;
    private TextView text_songAlb;
    private TextView details_tv;
    private TextView text_songName;
    private TextView time_progress_bottom;
    private TextView time_total_bottom;
    private Button buy_button;
    private Button buy_full_album;
    private ImageView player_background;
    /**
     * Set to true when the panel slide offset reaches 1 and to false at 0, and also rewritten by
     * the panel state listener.
     */
    private boolean isExpand = false;
    /**
     * Created as a field, so it is bound to the thread that builds the activity, which is the main
     * thread. uploadStreams posts its one-minute repeats here and onDestroy clears them.
     */
    private final Handler streamsHandler = new Handler();
    private boolean streamsLoop; // the play counts' upload loop runs (uploadStreams)
    private ImageButton play;
    private Slider audioPg;
    private Button play_full_button;
    private TextView time_progress_slide;
    private TextView time_total_slide;
    private PlayPauseView btn_play;
    private ImageView btn_backward;
    private ImageView btn_forward;
    private Button get_full_access_btn;
    private FloatingActionButton fab;

    private PlaylistFragment playListFragment;
    private MusicFragment musicFragment;
    public static ImageView actionSearchIv;
    private MusicGenresFragment musicGenresFragment;
    private Toolbar toolbar;
    private TextView title;
    private ImageView comments_iv;
    private ImageView like_iv;
    private ImageView dislikes_iv;
    private ImageView more_iv;
    private ImageView instrumental_iv;
    private Animation expandIn;
    private ImageView upload_iv;
    private ImageView notifications_iv;
    /**
     * Static so the static requestPlanSelection can show and hide the loading spinner. It is
     * assigned in onCreate.
     */
    private static SpinKitView spin_kit_child;
    /**
     * Rotates the album art while music plays. It is static because requestPlanSelection pauses
     * it, so onCreate must have built it before any playback or purchase call.
     */
    private static ObjectAnimator imageViewObjectAnimator;
    private LinearLayout likes_layout;
    private LinearLayout dislikes_layout;
    private LinearLayout comments_layout;
    private ScrollView lyrics_scrollview;
    private ViewPager viewPager;
    private TextView comments_tv;
    private TextView likes_tv;
    private TextView dislikes_tv;
    private TextView lyrics_tv;
    private TabLayout tabs;
    private ImageView not_seen_notifications_iv;
    private LinearLayout acapella_layout;
    /**
     * Shared player singleton, set by initPlayer. Most of this class calls it without a null
     * check, so initPlayer has to run in onCreate before anything plays.
     */
    public static StreamingManager audioPlayer;
    private NotificationManager notificationManager;


    /**
     * Display options for the album art and profile images. bindViews builds them, so images
     * loaded before bindViews runs would get null options.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();


    /**
     * Kept static so onPlanDialogDismissed can read its purchased flag and onResume can refresh it
     * while it is still showing.
     */
    private static UpgradeDialog selectPlanDialog;


    /**
     * Asks the Play Core update manager for update info. It starts the immediate update flow only
     * when an update is available and that type is allowed. The outcome comes back through
     * onActivityResult under UPDATE_REQUEST_CODE. If the flow intent cannot be sent, the error is
     * only printed.
     */
    private void checkForAppUpdate() {
        final AppUpdateManager manager = AppUpdateManagerFactory.create(MainActivity.this);
        manager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    manager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Configures the singleton player: auto-play, the shared songQueue as its queue, and a player
     * notification whose tap intent comes from createPlayerIntent. It uses the application
     * context, so the player does not hold this activity.
     */
    public static void initPlayer() {
        audioPlayer = StreamingManager.getInstance(TurnAppMusicApplication.getAppContext());
        audioPlayer.setAutoPlay(true);
        audioPlayer.setQueue(songQueue);
        audioPlayer.setShowPlayerNotification(true);
        audioPlayer.setPendingIntent(createPlayerIntent());
    }

    /**
     * Records a dislike for currentSong. A guest is sent to sign-up. A signed-in user who is not
     * yet in the comma list of dislikers gets an optimistic local update: the count and user list
     * change, the like and dislike controls lock, and the dislike control turns green. Only then
     * is the dislikeFeedItem request posted. The reply is only checked for being parseable, and a
     * network error is ignored, so the local count stays raised either way.
     */
    private void dislikeSong() {
        if (User.getCurrentUser().getObjectId() != null) {
            // Membership test on the comma-separated id list. For example, with "u1,u2" and the
            // current user "u2", the user has already voted and nothing happens.
            if (!Arrays.asList(currentSong.getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                    }
                };

                // The count and the user list change only inside this loop. If currentSong is not
                // in the queue, the controls below still lock and show the unchanged count.
                for (int i = 0; i < songQueue.size(); i++) {
                    if (songQueue.get(i).getMediaId().equals(currentSong.getMediaId())) {
                        currentSong.setDislikes(currentSong.getDislikes() + 1);
                        currentSong.setDisLikedUsers(currentSong.getDisLikedUsers() + "," + User.getCurrentUser().getObjectId());
                        songQueue.set(i, currentSong);
                        break;
                    }
                }
                // Locks the like controls as well, so the same user cannot vote both ways from
                // this screen.
                likes_tv.setClickable(false);
                like_iv.setClickable(false);
                likes_layout.setClickable(false);
                likes_tv.setClickable(false);

                dislikes_layout.startAnimation(expandIn);
                dislikes_layout.setClickable(false);

                dislikes_iv.setClickable(false);

                dislikes_tv.setClickable(false);

                // Full opacity and green mark the vote as cast. updateVoteState applies the same
                // green to a track the user voted on earlier.
                dislikes_iv.setAlpha(1.0f);

                dislikes_iv.setColorFilter(getResources().getColor(R.color.md_green_500));

                dislikes_tv.setTextColor(getResources().getColor(R.color.md_green_500));
                dislikes_tv.setVisibility(View.VISIBLE);
                dislikes_tv.setText("" + currentSong.getDislikes());


                // Every connection goes to the fixed endpoint through TlsConnections with the
                // bundled certificate resource, whatever URL Volley passes in. If opening fails,
                // the exception is printed and null is returned.
                HurlStack hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection urlConnection = null;
                        try {
                            urlConnection = TlsConnections.openConnection("https://backend.example/reloaded/random_functions.php", MainActivity.this, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return urlConnection;
                    }
                };

                // A reply that does not parse as JSON or has no integer "error" field shows the
                // error dialog with the raw response. The value of "error" itself is not acted on.
                Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/reloaded/random_functions.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    parser.parse(response).getAsJsonObject().get("error").getAsInt();
                                } catch (Exception ex) {
                                    AppUtils.showErrorDialog(ex.getMessage(), response, MainActivity.this);
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    // Volley reads these form fields when it builds the request body, so the media
                    // id comes from currentSong at send time, not at click time.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("dislikeFeedItem", "1");
                        params.put("musicId", currentSong.getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());

                        return params;
                    }


                };

                // 40-second initial timeout with Volley's default retry count and backoff
                // multiplier.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppUtils.sendOnce(Volley.newRequestQueue(this, hurlStack), stringRequest);
            }
        } else {
            AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
        }
    }

    /**
     * Runs on a background thread. It takes the first phone number of each contact that has one,
     * normalizes it, and saves the comma-joined list in TinyDB under "localPhoneNumbers". When the
     * activity was opened with fromNewUserSignUp, it also sends a push notification and a feedback
     * item to the users whose phone numbers are in that list. An IndexOutOfBoundsException
     * anywhere in the block is logged and ends the sync before anything is saved.
     */
    private void syncContacts() {
        Log.e("defwef", "6");
        AsyncJob.doInBackground(() -> {
            try {
                final Query contactsQuery = Contacts.getQuery();
                contactsQuery.hasPhoneNumber();
                List<Contact> contacts = contactsQuery.find();

                StringBuilder phoneNumberParams = new StringBuilder();

                for (Contact newContact : contacts) {

                    // Only the first number of each contact is used. Anything except letters,
                    // digits and "+" is stripped, so "(071) 234-5678" becomes "0712345678". A
                    // contact whose number list is empty throws here and ends the whole sync
                    // through the catch below.
                    String phoneNumber = newContact.getPhoneNumbers().get(0).getNumber().replaceAll("[^a-zA-Z0-9+]", "");

                    // keep only valid phone numbers
                    if (AppUtils.isValidPhoneNumber(phoneNumber)) {
                        String compString = "()- ";
                        for (char ch : compString.toCharArray()) {
                            phoneNumber = phoneNumber.replace("" + ch, "");
                        }
                        // Rewrites a local "07" prefix, so "0712345678" becomes "+2547" plus
                        // "12345678", giving "+254712345678".
                        if (phoneNumber.startsWith("07")) {

                            phoneNumber = "+2547" + phoneNumber.substring(2);

                        }

                        // Each number is added with a leading comma, which the substring(1) below
                        // removes. For example, ",+2547a,+2547b" becomes "+2547a,+2547b".
                        phoneNumberParams.append(",")
                                .append(phoneNumber);

                    }
                }

                try {
                    // With no valid numbers the builder is empty, substring(1) throws, and the
                    // catch leaves the empty string to be saved.
                    phoneNumberParams = new StringBuilder(phoneNumberParams.substring(1));
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // simply save all phones to local persistence...
                tinyDB.putString("localPhoneNumbers",
                        phoneNumberParams.toString());

                // Read from the launching intent, so only a launch that carries this extra
                // notifies contacts; later launches without it only save the numbers.
                boolean hasJoined = getIntent()
                        .getBooleanExtra("fromNewUserSignUp", false);

                if (hasJoined) {

                    // The saved comma list is placed directly inside the IN list, so each
                    // collected number becomes one alternative match on phoneNumber.
                    String usersQuery = "SELECT * FROM Users " +
                            "WHERE phoneNumber " +
                            "IN (" + phoneNumberParams.toString() + ")";

                    String title = "One of your contacts, " +
                            User.getCurrentUser().getString("fullName");

                    String message = "has joined " +
                            getString(R.string.app_name) +
                            ".";

                    AppUtils.sendPushNotification(usersQuery,
                            title,
                            message,
                            MainActivity.this,
                            2,
                            null
                    );


                    String feedbackInfo = "One of your contacts, " +
                            User.getCurrentUser().getString("fullName") +
                            " has joined " +
                            getString(R.string.app_name) +
                            ". You can check out this person's playlist";

                    AppUtils.postFeedbackRequest(usersQuery,
                            feedbackInfo,
                            MainActivity.this,
                            4,
                            null);

                }

            } catch (IndexOutOfBoundsException e) {
                AppUtils.logError(e);
            }


            AsyncJob.doOnMainThread(() -> {
            });
        });
    }

    /**
     * Builds the intent the player notification fires. It reopens this activity with the action
     * "openplayer" and FLAG_ACTIVITY_CLEAR_TASK, using request code 0 and no PendingIntent flags.
     * It is static because initPlayer is static.
     */
    private static PendingIntent createPlayerIntent() {
        Intent intent;

        // Build the intent that opens the player
        intent = new Intent(TurnAppMusicApplication.getAppContext(), MainActivity.class);
        intent.setAction("openplayer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(TurnAppMusicApplication.getAppContext(),
                0, intent, 0);
    }


    /**
     * Runs when the plan dialog closes. Only if the dialog reports a purchase does it switch
     * currentSong to its full track URL, mark it as playing the full track after buying, and call
     * the callback. A dialog dismissed without buying changes nothing.
     */
    private static void onPlanDialogDismissed(DoneCallback doneCallback) {
        if (selectPlanDialog.purchased) {
            currentSong.setMediaUrl(currentSong.getFullTrackUrl());
            currentSong.setIsPlayingFullAfterBought(1);

            doneCallback.onDone();
        }
    }

    /**
     * A single shared parser used by the static and instance callbacks in this class.
     */
    private static JsonParser parser = new JsonParser();

    /**
     * Pauses playback and the art rotation first. Guests then go to sign-up with nothing else
     * shown. Otherwise it shows the spinner, queries the Plans table, and hides the spinner
     * whatever the result. Only resultCode 1 builds the UpgradeDialog from the "object" array. The
     * dialog cannot be cancelled, so the user must close it from inside, which leads to
     * onPlanDialogDismissed and then the callback.
     */
    public static void requestPlanSelection(final SpinKitView spin_kit_child, final Context context, final DoneCallback doneCallback) {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            imageViewObjectAnimator.pause();
        }

        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(context, SignUpDialog.class);
            return;
        }


        spin_kit_child.setVisibility(View.VISIBLE);


        DatabaseRequests.query(context, "SELECT * FROM Plans", new ResultCallback() {
            @Override
            public void onResult(String plansString, int resultCode) {
                spin_kit_child.setVisibility(View.GONE);

                if (resultCode == 1) {
                    JsonObject planJsonObj = parser.parse(plansString).getAsJsonObject();
                    selectPlanDialog = new UpgradeDialog(context, planJsonObj.get("object").getAsJsonArray());
                    selectPlanDialog.setCancelable(false);
                    selectPlanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onPlanDialogDismissed(doneCallback);
                        }
                    });

                    selectPlanDialog.show();

                }
            }
        });

    }

    /**
     * Mirror of dislikeSong for likes. It makes the same optimistic local update and locks both
     * controls. On top of that, a server reply with error 0 notifies the track's artist through a
     * push notification and a feedback item.
     */
    private void likeSong() {
        if (User.getCurrentUser().getObjectId() != null) {
            if (!Arrays.asList(currentSong.getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                    }
                };

                for (int i = 0; i < songQueue.size(); i++) {
                    if (songQueue.get(i).getMediaId().equals(currentSong.getMediaId())) {
                        currentSong.setLikes(currentSong.getLikes() + 1);
                        currentSong.setLikedUsers(currentSong.getLikedUsers() + "," + User.getCurrentUser().getObjectId());
                        songQueue.set(i, currentSong);
                        break;
                    }
                }

                likes_layout.startAnimation(expandIn);

                dislikes_tv.setClickable(false);

                dislikes_layout.setClickable(false);
                dislikes_iv.setClickable(false);

                likes_layout.setClickable(false);

                like_iv.setClickable(false);

                likes_tv.setClickable(false);

                like_iv.setAlpha(1.0f);

                like_iv.setColorFilter(getResources().getColor(R.color.md_green_500));

                likes_tv.setTextColor(getResources().getColor(R.color.md_green_500));

                likes_tv.setVisibility(View.VISIBLE);
                likes_tv.setText("" + currentSong.getLikes());


                HurlStack hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection urlConnection = null;
                        try {
                            urlConnection = TlsConnections.openConnection("https://backend.example/reloaded/random_functions.php", MainActivity.this, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return urlConnection;
                    }
                };

                Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/reloaded/random_functions.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    JsonObject json = parser.parse(response).getAsJsonObject();

                                    // Only error 0 leads to the notifications. Any other value is
                                    // silent, and a reply that cannot be read shows the error
                                    // dialog.
                                    if (json.get("error").getAsInt() == 0) {

                                        String senderId = User.getCurrentUser().getObjectId();

                                        String userId = currentSong.getArtistId();

                                        // no notification when someone likes their own post
                                        if (!userId.equalsIgnoreCase(senderId)) {
                                            String usersQuery =
                                                    "SELECT * FROM Users WHERE userId  = '" + currentSong.getArtistId() + "'";

                                            AppUtils.sendPushNotification(usersQuery,
                                                    User.getCurrentUser().getUsername(),
                                                    " liked your post ",
                                                    MainActivity.this,
                                                    2,
                                                    null);

                                            String feedbackMessage = User.getCurrentUser().getUsername() +
                                                    " liked your post ";


                                            AppUtils.postFeedbackRequest(usersQuery,
                                                    feedbackMessage,
                                                    MainActivity.this,
                                                    0,
                                                    currentSong.getMediaId());
                                        }
                                    }


                                } catch (Exception ex) {
                                    AppUtils.showErrorDialog(ex.getMessage(), response, MainActivity.this);

                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("likeFeedItem", "1");
                        params.put("musicId", currentSong.getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());

                        return params;
                    }


                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                AppUtils.sendOnce(Volley.newRequestQueue(this, hurlStack), stringRequest);
            }
        } else {
            AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
        }
    }


    /**
     * Shows or hides the unread-notifications dot. It asks for the user's unseen notifications,
     * leaving out ids already listed in the TinyDB string "localHomeSeenNotifications". Error 0
     * shows the dot; error 1 or any other value hides it. successCode is not checked, so
     * everything depends on the parsed "error" field.
     */
    private void loadNotifications() {

        TinyDB tinyDB = new TinyDB(MainActivity.this);
        String seenNotifications = tinyDB.getString("localHomeSeenNotifications");
        // Keeps the NOT IN list from being empty. With nothing stored, the filter becomes NOT IN
        // (0); with "12,15" it becomes NOT IN (12,15).
        if (seenNotifications.isEmpty()) {
            seenNotifications = "0";
        }

        String query = "SELECT " +
                "Notifications.*, " + "Users.username, Users.profilePictureTiny, Music.musicId AS musicId " +
                " FROM Notifications LEFT OUTER JOIN Users ON " +
                "Users.userId = Notifications.senderId " +
                "  LEFT OUTER JOIN Music ON Notifications.musicId = Music.musicId " +
                "    WHERE receiverId = '" + User.getCurrentUser().getObjectId() + "' AND seen = 0" +
                " AND Notifications.id NOT IN (" +
                seenNotifications +
                ") " +
                "ORDER BY Notifications.id DESC";

        DatabaseRequests.query(this,
                query,
                new ResultCallback() {
                    @Override
                    public void onResult(String notificationsString, int successCode) {


                        try {

                            JsonObject arrayJsonObj = parser.parse(notificationsString).getAsJsonObject();

                            int error = arrayJsonObj.get("error").getAsInt();
                            if (error == 0) {
                                arrayJsonObj.getAsJsonArray("object");

                                not_seen_notifications_iv.setVisibility(View.VISIBLE);

                            } else if (error == 1) {

                                not_seen_notifications_iv.setVisibility(View.GONE);

                            } else {

                                not_seen_notifications_iv.setVisibility(View.GONE);
                            }

                        } catch (Exception ex) {
                            AppUtils.showErrorDialog(ex.getMessage(), notificationsString, MainActivity.this);

                        }


                    }
                });
    }

    /**
     * Binds one track to both the expanded panel and the mini bar. It sets the texts and art, lets
     * an artist tap open that artist's profile, shows lyrics or a placeholder, sets the vote
     * counts and states, chooses a purchase button, blurs the art into the background, and takes
     * the border and shadow colors of the art from its palette.
     */
    private void bindSongDetails(final MediaTrack track) {


        text_songName.setText(track.getMediaTitle());
        text_songAlb.setText(track.getMediaArtist());

        txt_bottom_SongName.setText(track.getMediaTitle());
        txt_bottom_SongAlb.setText(track.getMediaArtist());

        details_tv.setText(track.getDetails());
        text_songAlb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(MainActivity.this, ProfileActivity.class);
                in.putExtra("userId", track.getArtistId());
                in.putExtra("hasUploaded", "1");
                in.putExtra("publicPlaylist", "1");
                in.putExtra("username", track.getMediaArtist());
                in.putExtra("profilePicture", track.getArtistProfilePicture());
                in.putExtra("bio", track.getArtistBio());
                startActivity(in);
            }
        });

        // setTextAppearance(int) exists from API 23 only, so older devices skip the style. The
        // color is forced to white in both branches whatever the style sets.
        if (!track.getLyrics().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.mainTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText(track.getLyrics());

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.secTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText("Lyrics unavailable for this song");
        }


        buy_full_album.setText("BUY ALBUM sh " + track.getAlbumPrice());

        imageLoader.displayImage(track.getMediaArt(), image_songAlbumArt, options, animateFirstListener);

        imageLoader.displayImage(track.getMediaArt(), img_bottom_albArt, options, animateFirstListener);

        // INVISIBLE, not GONE, so a zero count hides its number but keeps the layout's spacing.
        // The same applies to likes and dislikes below.
        if (track.getCommentsCount() > 0) {
            comments_tv.setVisibility(View.VISIBLE);
            comments_tv.setText("" + track.getCommentsCount());

        } else {
            comments_tv.setVisibility(View.INVISIBLE);
        }

        if (track.getLikes() > 0) {

            likes_tv.setVisibility(View.VISIBLE);
            likes_tv.setText("" + track.getLikes());

        } else {

            likes_tv.setVisibility(View.INVISIBLE);
        }

        if (track.getDislikes() > 0) {
            dislikes_tv.setVisibility(View.VISIBLE);
            dislikes_tv.setText("" + track.getDislikes());

        } else {
            dislikes_tv.setVisibility(View.INVISIBLE);
        }

        updateVoteState(like_iv, likes_tv, likes_layout, track.getLikedUsers());

        updateVoteState(dislikes_iv, dislikes_tv, dislikes_layout, track.getDisLikedUsers());

        // update like and dislike buttons
        updateVoteButtons(track);


        // Three cases. A track the user can play hides both purchase buttons. A track in a
        // collection (collectionId not the literal string "null") offers the album purchase. Any
        // other track offers a plan upgrade. For example, an unplayable single with collectionId
        // "null" shows get_full_access_btn.
        if (AppUtils.canPlayMusic(track)) {
            get_full_access_btn.setVisibility(View.GONE);
            buy_full_album.setVisibility(View.GONE);
        } else if (!track.getCollectionId().equalsIgnoreCase("null")) {
            buy_full_album.setVisibility(View.VISIBLE);
            get_full_access_btn.setVisibility(View.GONE);
        } else {
            buy_full_album.setVisibility(View.GONE);
            get_full_access_btn.setVisibility(View.VISIBLE);
        }

        // Only hides the button; no branch here shows it again for a later track.
        if (track.getPlayingTemporaryFull() == 1) {
            play_full_button.setVisibility(View.GONE);
        }

        Glide.with(getApplicationContext())
                .load(track.getMediaArt())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(60)))
                .into(image_songAlbumArtBlur);


        // The downloaded bitmap is cached on the track and written back into the queue entry with
        // the same mediaId, so a later bind of that track skips the download. The palette runs
        // back on the main thread, and an IllegalArgumentException from building it is ignored,
        // which leaves the previous colors.
        final Bitmap bitmap = track.getImageBitmap();
        if (bitmap == null) {
            AsyncJob.doInBackground(() -> {
                final Bitmap bmp = AppUtils.downloadBitmap(track.getMediaArt());
                track.setImageBitmap(bmp);

                for (int position = 0; position < songQueue.size(); position++) {
                    if (songQueue.get(position).getMediaId().equals(track.getMediaId())) {
                        songQueue.set(position, track);
                        break;
                    }
                }

                AsyncJob.doOnMainThread(() -> {
                    try {
                        applyAlbumColors(bmp);
                    } catch (IllegalArgumentException ignored) {

                    }
                });
            });
        } else {
            applyAlbumColors(bitmap);
        }
    }

    /**
     * Sends the track to a fragment chosen by where playback started (tabNo), not by the tab
     * currently shown.
     */
    private void updateFragmentSong(MediaTrack mediaTrack) {
        if (tabNo == 0)
            musicFragment.updateNowPlaying(mediaTrack);
        else
            playListFragment.showCurrentSong(mediaTrack);
    }

    /**
     * Decides by the player's real state, not the button's look. Resuming calls play(currentSong)
     * rather than a plain resume. The cast needs a PlayPauseView, which only the btn_play case
     * passes.
     */
    private void togglePlayback(View view) {
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            ((PlayPauseView) view).showPaused();
            imageViewObjectAnimator.pause();
        } else {
            audioPlayer.play(currentSong);
            ((PlayPauseView) view).showPlaying();
            imageViewObjectAnimator.start();
        }
    }

    /**
     * getMediaDuration is in seconds, which formatElapsedTime expects. For example, 215 gives
     * "03:35", written to both the mini bar and the panel.
     */
    private void updateTotalTime() {
        try {
            String totalTime = DateUtils.formatElapsedTime(currentSong.getMediaDuration());

            time_total_bottom.setText(totalTime);
            time_total_slide.setText(totalTime);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the elapsed time and percentage to both layouts. The position comes in milliseconds
     * and the duration is in seconds. For example, 90500 ms over a 180 s track gives 90 s, "01:30"
     * and (90 * 100) / 180 = 50. Integer division rounds down. With no current track, "00.00" and
     * 0 are shown.
     */
    private void updateProgress(int positionInMillis) {
        try {
            int progress = 0;
            String total = "00.00";

            currentSong = audioPlayer.getCurrentTrack();

            if (currentSong != null) {
                if (positionInMillis == currentSong.getMediaDuration()) {
                    total = "00.00";
                    progress = 0;

                } else {
                    total = DateUtils.formatElapsedTime(positionInMillis / 1000);
                    long durationInSeconds = currentSong.getMediaDuration();
                    progress = (int) (((positionInMillis / 1000) * 100) / durationInSeconds);
                }
            }

            time_progress_bottom.setText(total);
            time_progress_slide.setText(total);

            lineProgress.setLineProgress(progress);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shared by the like and dislike rows. If the user's id is in the comma list, the row becomes
     * unclickable and green; otherwise it is clickable and white. This resets the row on every
     * bind, so a track voted on earlier shows as voted.
     */
    private void updateVoteState(ImageView voteIv, TextView votesTv, LinearLayout votesLayout,
                                 String votedUsers) {


        if (Arrays.asList(votedUsers.split(",")).contains(User.getCurrentUser().getObjectId())) {
            votesLayout.setClickable(false);
            voteIv.setClickable(false);
            votesTv.setClickable(false);


            voteIv.setColorFilter(getResources().getColor(R.color.md_green_500));
            votesTv.setTextColor(getResources().getColor(R.color.md_green_500));

        } else {
            votesLayout.setClickable(true);
            voteIv.setClickable(true);
            votesTv.setClickable(true);

            voteIv.setColorFilter(getResources().getColor(R.color.white));
            votesTv.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Generates a palette of up to 32 colors asynchronously. When it is ready, the round art gets
     * its border from the dark muted swatch and its shadow from the light muted swatch.
     */
    private void applyAlbumColors(final Bitmap bmap) {
        final androidx.palette.graphics.Palette.Builder builder = androidx.palette.graphics.Palette.from(bmap);

        builder.maximumColorCount(32);

        builder.generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(final androidx.palette.graphics.Palette palette) {

                try {
                    palette.getVibrantSwatch();

                    palette.getLightVibrantSwatch();

                    palette.getDarkVibrantSwatch();

                    palette.getMutedSwatch();

                    final androidx.palette.graphics.Palette.Swatch shadowSwatch = palette.getLightMutedSwatch();
                    final androidx.palette.graphics.Palette.Swatch borderSwatch = palette.getDarkMutedSwatch();


                    image_songAlbumArt.setBorderColor(borderSwatch.getRgb());
                    image_songAlbumArt.setShadowColor(shadowSwatch.getRgb());

                } catch (NullPointerException e) {
                    // the palette may not contain the requested swatches
                }

            }
        });

    }


    /**
     * Guests are sent to sign-up. The track's owner gets share and delete; anyone else gets share
     * and report. Delete asks for confirmation and then sets the track's status to 3 through an
     * update handled by StreamStopCallback. A report needs typed details: with an empty field only
     * a toast appears and nothing is inserted.
     */
    private void showPostMenu(final MediaTrack track, View view) {
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
        } else {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = popup.getMenuInflater();

            if (track.getArtistId().equals(User.getCurrentUserFor(MainActivity.this).getObjectId())) {
                inflater.inflate(R.menu.overflow_feed_my_post, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_share:
                                AppUtils.shareMusic(MainActivity.this, track);

                                break;

                            case R.id.action_delete:

                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(MainActivity.this);

                                builder.setTitle("Delete this post?");
                                builder.setMessage("The post will be made unavailable to new users, though people who already purchased it will still have it in their playlist.");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DatabaseRequests.update(MainActivity.this,
                                                "Music SET status = 3 " +
                                                        "WHERE musicId = '" + track.getMediaId() + "'",
                                                new StreamStopCallback(MainActivity.this, track));
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);

                                builder.create().show();
                                break;
                        }
                        return false;
                    }
                });
            } else {
                inflater.inflate(R.menu.overflow_post_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_share:
                                AppUtils.shareMusic(MainActivity.this, track);
                                break;

                            case R.id.action_report_post:

                                // A one-element array so the choice listener can change it from
                                // inside an anonymous class. It starts at the first entry,
                                // matching the preselected index 0.
                                final String[] problem = {getResources().getStringArray(R.array.postProblems)[0]};
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(MainActivity.this);

                                builder.setTitle("What does this post contain?");

                                final EditText problemDetailsEditText = new EditText(MainActivity.this);
                                problemDetailsEditText.setHint("Share details, including the song and the artist whose content has been violated");

                                builder.setView(problemDetailsEditText);
                                builder.setSingleChoiceItems(R.array.postProblems,
                                        0, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String[] problems = getResources().getStringArray(R.array.postProblems);
                                                problem[0] = problems[which];
                                            }
                                        });
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        String specifiedDetails = problemDetailsEditText.getText().toString();
                                        if (specifiedDetails.isEmpty()) {
                                            AppUtils.showLongToast(
                                                    MainActivity.this,
                                                    "Please enter the details about the infringement");
                                        } else {
                                            // The "report sent" toast appears before the insert is
                                            // sent, so it does not depend on the insert's result.
                                            AppUtils.showLongToast(
                                                    MainActivity.this,
                                                    "report sent");

                                            // escape the typed text before it goes into the SQL string
                                            String safeDetails = specifiedDetails.replace("\\", "\\\\").replace("'", "''");

                                            String query = "INSERT  INTO Reports (musicId, reporter, message) " +
                                                    " VALUES " +
                                                    "('" + track.getMediaId() + "','" + User.getCurrentUser().getObjectId() + "','" + safeDetails + "')";

                                            DatabaseRequests.insert(MainActivity.this,
                                                    query,
                                                    new CopyrightReportCallback(MainActivity.this, track));
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);
                                builder.create().show();

                                break;
                        }

                        return false;
                    }
                });
            }
            popup.show();

        }
    }


    /**
     * Cross-disables the vote rows: a like disables the dislike row and a dislike disables the
     * like row. It uses setEnabled, while updateVoteState uses setClickable, so both flags are in
     * play for each row.
     */
    private void updateVoteButtons(MediaTrack track) {
        if (Arrays.asList(track.getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {
            dislikes_iv.setEnabled(false);
            dislikes_layout.setEnabled(false);
            dislikes_tv.setEnabled(false);
        } else {
            dislikes_iv.setEnabled(true);
            dislikes_layout.setEnabled(true);
            dislikes_tv.setEnabled(true);
        }

        if (Arrays.asList(track.getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())) {
            likes_tv.setEnabled(false);
            likes_layout.setEnabled(false);
            like_iv.setEnabled(false);
        } else {
            likes_tv.setEnabled(true);
            likes_layout.setEnabled(true);
            like_iv.setEnabled(true);
        }
    }

    /**
     * Looks up the player views and needs setContentView to have run. It registers this activity
     * as their click listener and starts the play button in the paused look. It sets the slider
     * range to 0 until setCurrentSong, shows the profile icon only for a signed-in user, and
     * builds the image display options.
     */
    private void bindViews() {
        main_content = findViewById(R.id.main_content);
        btn_play = findViewById(R.id.btn_play);

        image_songAlbumArtBlur = findViewById(R.id.image_songAlbumArtBlur);
        image_songAlbumArt = findViewById(R.id.image_songAlbumArt);

        img_bottom_albArt = findViewById(R.id.img_bottom_albArt);
        btn_backward = findViewById(R.id.btn_backward);
        btn_forward = findViewById(R.id.btn_forward);
        audioPg = findViewById(R.id.audio_progress_control);
        pgPlayPauseLayout = findViewById(R.id.pgPlayPauseLayout);
        lineProgress = findViewById(R.id.lineProgress);

        time_progress_slide = findViewById(R.id.slidepanel_time_progress);
        time_total_slide = findViewById(R.id.slidepanel_time_total);

        time_progress_bottom = findViewById(R.id.slidepanel_time_progress_bottom);
        time_total_bottom = findViewById(R.id.slidepanel_time_total_bottom);

        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);
        profile_iv = findViewById(R.id.profile_iv);
        fab = findViewById(R.id.fab);
        actionSearchIv = findViewById(R.id.action_search);
        buy_full_album = findViewById(R.id.buy_full_album);
        get_full_access_btn = findViewById(R.id.get_full_access_btn);
        actionSearchIv.setOnClickListener(this);
        buy_button.setOnClickListener(this);
        play_full_button.setOnClickListener(this);
        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        profile_iv.setOnClickListener(this);
        fab.setOnClickListener(this);
        buy_full_album.setOnClickListener(this);
        get_full_access_btn.setOnClickListener(this);

        btn_play.showPaused();

        text_songName = findViewById(R.id.text_songName);
        text_songAlb = findViewById(R.id.text_songAlb);

        txt_bottom_SongName = findViewById(R.id.txt_bottom_SongName);
        txt_bottom_SongAlb = findViewById(R.id.txt_bottom_SongAlb);

        player_background = findViewById(R.id.player_background);

        mLayout = findViewById(R.id.sliding_layout);

        slideBottomView = findViewById(R.id.slideBottomView);

        slideBottomView.setVisibility(View.VISIBLE);
        // Tapping the mini bar opens the full player.
        slideBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        audioPg.setMax(0);
        audioPg.setOnValueChangedListener(this);

        if (User.getCurrentUser().getObjectId() == null) {
            profile_iv.setVisibility(View.GONE);
        } else {
            profile_iv.setVisibility(View.VISIBLE);

            AppUtils.refreshCurrentUser(MainActivity.this);
        }

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Offset 0 means fully collapsed, so the mini bar returns; offset 1 means fully
                // expanded, so the mini bar is hidden behind the full player.
                if (slideOffset == 0) {
                    isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);

                } else if (slideOffset > 0 && slideOffset < 1) {
                    // panel is still moving: keep the current state
                } else {
                    isExpand = true;

                    slideBottomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                switch (previousState) {
                    case EXPANDED:
                        isExpand = true;

                        break;
                    case COLLAPSED:
                        isExpand = false;

                        break;
                    default:
                        isExpand = false;
                        break;
                }

            }
        });
        // A placeholder for loading, empty and failed images, caching in memory and on disk, and
        // EXIF rotation. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.album_art3);
        optionsBuilder.showImageForEmptyUri(R.drawable.album_art3);
        optionsBuilder.showImageOnFail(R.drawable.album_art3);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        options = optionsBuilder.build();

    }

    /**
     * Drives the play-count upload loop and marks it running. It reads the saved WeeklyCounter
     * list "streamObjects". An empty list only schedules the next check. Otherwise it posts the
     * counters as parallel comma lists. Success clears the saved list and schedules the next run.
     * Error 1, a malformed reply or a network error clears streamsLoop, which ends the loop until
     * the next onResume starts it again.
     */
    private void uploadStreams() {
        streamsLoop = true;
        // The list is removed only after a successful reply, so counters stay saved for the next
        // attempt when an upload fails.
        final TinyDB streamsDB = new TinyDB(this);
        final ArrayList streams = streamsDB.getList("streamObjects", WeeklyCounter.class);

        if (streams.isEmpty()) {
            streamsHandler.postDelayed(new Runnable() { // repeat this method after every 1 min
                @Override
                public void run() {
                    uploadStreams();
                }
            }, 1 * 60 * 1000);
        } else {
            HurlStack hurlStack = new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) {
                    HttpsURLConnection urlConnection = null;
                    try {
                        urlConnection = TlsConnections.openConnection("https://backend.example/reloaded/save_streams.php", MainActivity.this, R.raw.infosylum_cert, false);
                    } catch (Exception e) {
                    }
                    return urlConnection;
                }
            };

            Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/reloaded/save_streams.php",

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JsonObject json = parser.parse(response).getAsJsonObject();

                                int error = json.get("error").getAsInt();
                                if (error == 0) {
                                    // the saved streams have been uploaded
                                    streamsDB.remove("streamObjects");

                                    // repeat this process after every 1 minute
                                    streamsHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadStreams();
                                        }
                                    }, 1 * 60 * 1000);

                                } else if (error == 1) {
                                    streamsLoop = false;
                                    AppUtils.showErrorDialog("Error1", response, MainActivity.this);
                                }

                            } catch (JsonSyntaxException j) {
                                streamsLoop = false;
                                AppUtils.showErrorDialog("Error2", response, MainActivity.this);
                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            streamsLoop = false;
                            AppUtils.showErrorDialog(error.toString(), error.getMessage(), MainActivity.this);
                        }

                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", User.getCurrentUser().getObjectId());

                    StringBuilder musicIdStr = new StringBuilder();
                    StringBuilder streamTimesStr = new StringBuilder();
                    StringBuilder weeksStr = new StringBuilder();
                    StringBuilder yearsStr = new StringBuilder();

                    // group the values into strings separated by commas (,)
                    for (WeeklyCounter stream : (ArrayList<WeeklyCounter>) streams) {
                        // The four lists stay in the same order, one entry per counter. For
                        // example, two counters give musicIds "a,b" and streamTimes "3,1", with
                        // weeks and years lined up the same way.
                        musicIdStr.append(",").append(stream.getName());

                        streamTimesStr.append(",").append(stream.getCount());

                        weeksStr.append(",").append(stream.getWeek());

                        yearsStr.append(",").append(stream.getYear());
                    }

                    String musicIdsValue = musicIdStr.toString();
                    String streamTimesValue = streamTimesStr.toString();
                    String weeksValue = weeksStr.toString();
                    String yearsValue = yearsStr.toString();
                    // Removes the leading comma from each list. With no counters the strings are
                    // empty, substring(1) throws, and they are sent empty.
                    try {
                        musicIdsValue = musicIdsValue.substring(1);
                        streamTimesValue = streamTimesValue.substring(1);
                        weeksValue = weeksValue.substring(1);
                        yearsValue = yearsValue.substring(1);
                    } catch (Exception e) {

                    }

                    // Today's date in the default time zone, formatted as year-month-day.
                    String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

                    params.put("musicIds", musicIdsValue);
                    params.put("streamTimes", streamTimesValue);
                    params.put("weeks", weeksValue);
                    params.put("years", yearsValue);
                    params.put("streamDate", currentDate);

                    return params;
                }


            };


            // An initial timeout of 0 ms, which Volley passes to the connection, where 0 means no
            // timeout. Retries and backoff use Volley's defaults.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Place the request into a RequestQueue
            AppUtils.sendOnce(Volley.newRequestQueue(TurnAppMusicApplication.getAppContext(), hurlStack), stringRequest);
        }

    }

    /**
     * Syncs contacts right away when the permission is already granted or the device runs below
     * API 23, where permissions are granted at install. Otherwise it asks for the permission under
     * PERMISSION_REQUEST_CONTACT. If the user denied it before, the explanation dialog is shown
     * first and the request is made when that dialog closes.
     */
    public void requestContactsPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the Contacts permission has been granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.e("defwef", "1");
                // Permission is not yet granted.
                // Explain first if the user has denied the permission before.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("It will enable you to share music with your contacts. We do not share anything without your permission");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                    PERMISSION_REQUEST_CONTACT);
                            Log.e("defwef", "2");
                        }
                    });
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSION_REQUEST_CONTACT);
                    Log.e("defwef", "3");
                }

            } else {
                Log.e("defwef", "4");
                // Contact permissions have been granted.
                syncContacts();
            }
        } else {
            Log.e("defwef", "5");
            syncContacts();
        }
    }

    /**
     * Request code that marks the contacts permission request.
     */
    private static final int PERMISSION_REQUEST_CONTACT = 0;

    /**
     * Compares the installed version code with the server values. The first match wins:
     * maintenance mode, below the crucial code, below the notify code, then above the server's
     * code. onCreate calls it twice, first with the values cached in TinyDB and then with fresh
     * server values, so one launch can act on each set.
     */
    public void checkAppVersion(int onlineCode, int crucialVersionCode, int shouldNotifyVersionCode, int maintenanceMode, String onlineVerName) {

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;

            // Both ImportantMessage launches use NEW_TASK with CLEAR_TASK, which clears the back
            // stack so the user cannot go back to this screen. Issue 0 is for maintenance and 1
            // for a version below the crucial code.
            if (maintenanceMode == 1) {
                Intent messageIntent = new Intent(MainActivity.this, ImportantMessage.class);
                messageIntent.putExtra("Issue", 0);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(messageIntent);

            } else if (verCode < crucialVersionCode) {
                Intent messageIntent = new Intent(MainActivity.this, ImportantMessage.class);
                messageIntent.putExtra("Issue", 1);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(messageIntent);
                // Wipes all local TinyDB data and then sets back only the flag showing the app has
                // been opened before.
                tinyDB.clear();
                tinyDB.putBoolean("hasAppBeenOpenedBefore", true);
            } else if (verCode < shouldNotifyVersionCode) {
                try {
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                    dialog.setTitle("Your App is out of date");
                    dialog.setMessage("Update your Tunebox app to get improved features and better service");
                    dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String packName = getPackageName();
                            // Tries the store app first and falls back to the store's web page
                            // when no app handles the market scheme.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + packName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                            }

                        }
                    });
                    dialog.create().show();
                } catch (WindowManager.BadTokenException e) {
                }


            } else if (verCode > onlineCode) {
                // Final copies so the anonymous request class can read them.
                final String finalVersion = version;
                final int finalVerCode = verCode;

                HurlStack hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection urlConnection = null;
                        try {
                            urlConnection = TlsConnections.openConnection("https://backend.example/reloaded/random_functions.php", MainActivity.this, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return urlConnection;
                    }
                };

                Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/reloaded/random_functions.php",

                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }

                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        String changeVerCode = "true";
                        String verCodeValue = finalVerCode + "";
                        String verNameValue = finalVersion;

                        params.put("changeVersionCode", changeVerCode);
                        params.put("versionCode", verCodeValue);
                        params.put("versionName", verNameValue);

                        return params;
                    }


                };


                stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Place the request into a RequestQueue
                AppUtils.sendOnce(Volley.newRequestQueue(this, hurlStack), stringRequest);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onSongChanged(int pos, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
        updateFragmentSong(mediaTrack);
    }

    @Override
    public void onNextSong(int pos, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
    }

    @Override
    public void onSeekRequested(int msec) {
        audioPlayer.seekTo(msec);
        audioPlayer.scheduleProgressUpdate();
    }

    @Override
    public void onPlaybackReset() {
        time_total_bottom.setText("00.00");
        time_total_slide.setText("00.00");
        time_progress_bottom.setText("00.00");
        time_progress_slide.setText("00.00");
        lineProgress.setLineProgress(0);
        audioPg.setValue(0);
    }

    @Override
    public void onPreviousSong(int pos, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
    }

    @Override
    public void onProgressChanged(int currentPositionInMilliseconds) {
        audioPg.setValue(currentPositionInMilliseconds);
        updateProgress(currentPositionInMilliseconds);

        AppUtils.recordStreamUsage(this, currentSong);
    }

    /**
     * Starts a track from a fragment. When the caller's fragment differs from the one that started
     * the current playback, it pauses first. It records the fragment, shows the collapsed panel if
     * it was hidden, plays and binds the track, turns on anti-aliasing for both art views, starts
     * the rotation and posts the media notification.
     */
    public void playSong(MediaTrack mediaTrack, int fragId) {
        if (tabNo != fragId && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            btn_play.showPaused();
        }
        tabNo = fragId;

        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        if (audioPlayer != null) {
            audioPlayer.play(mediaTrack);
            setCurrentSong(mediaTrack);
        }

        ((BitmapDrawable) image_songAlbumArt.getDrawable()).setAntiAlias(true);
        ((BitmapDrawable) img_bottom_albArt.getDrawable()).setAntiAlias(true);

        imageViewObjectAnimator.start();
        // Passes the track's queue index (indexOf uses equals, so -1 if absent) and the last valid
        // index, size - 1.
        MediaNotifier.show(TurnAppMusicApplication.getAppContext(), currentSong, R.drawable.ic_pause, songQueue.indexOf(currentSong), songQueue.size() - 1, 0);
    }

    /**
     * Caches the server's version settings under the same keys onCreate reads back for its first
     * checkAppVersion call.
     */
    public void saveServerConfig(TinyDB tinyDB, int onlineCode, int maintenanceMode, String onlineVerName, int crucialVersionCode, int shouldNotifyVersionCode) {
        tinyDB.putInt("onlineCode", onlineCode);
        tinyDB.putInt("maintenanceMode", maintenanceMode);
        tinyDB.putString("versionName", onlineVerName);
        tinyDB.putInt("crucialVersionCode", crucialVersionCode);

        tinyDB.putInt("shouldNotifyVersionCode", shouldNotifyVersionCode);

    }

    /**
     * Maps player states to the UI. Buffering shows the loading layout. Paused and playing set the
     * button, stopped also resets the slider, and each state writes a play state onto currentSong
     * before passing it to the fragment. Buffering and stopped both store STATE_NONE.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {

        DebugLog.log("updatePlaybackState: ", playbackState + "");
        switch (playbackState) {
            case android.media.session.PlaybackState.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (currentSong != null) {
                    currentSong.setPlayState(android.media.session.PlaybackState.STATE_NONE);
                    updateFragmentSong(currentSong);
                }
                break;
            case android.media.session.PlaybackState.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (currentSong != null) {
                    currentSong.setPlayState(android.media.session.PlaybackState.STATE_PAUSED);
                    updateFragmentSong(currentSong);
                }
                break;
            case android.media.session.PlaybackState.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (currentSong != null) {
                    currentSong.setPlayState(android.media.session.PlaybackState.STATE_PLAYING);
                    updateFragmentSong(currentSong);
                }
                break;
            case android.media.session.PlaybackState.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                audioPg.setValue(0);
                if (currentSong != null) {
                    currentSong.setPlayState(android.media.session.PlaybackState.STATE_NONE);
                    updateFragmentSong(currentSong);
                }
                break;
            case android.media.session.PlaybackState.STATE_NONE:
                if (currentSong != null) {
                    currentSong.setPlayState(android.media.session.PlaybackState.STATE_NONE);
                    updateFragmentSong(currentSong);
                }
                break;
        }
    }

    /**
     * Only the update flow's result is handled. Success shows a toast. Cancel or any failure
     * finishes and exits the process, so the app keeps running only after the immediate update
     * completes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Updates have been completed", Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Updates cancelled", Toast.LENGTH_LONG).show();
                finish();
                System.exit(0);
            } else {
                Toast.makeText(this, "Update failed", Toast.LENGTH_LONG).show();
                finish();
                System.exit(0);
            }
        }
    }

    /**
     * With the player expanded, back only collapses it. Otherwise the default back runs, then the
     * close transition is turned off and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * One dispatcher for every view that registered this activity. Several cases read currentSong
     * or audioPlayer without checking for null, so those views are only expected to be tapped once
     * a song is bound.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acapella_layout:
                AppUtils.startActivity(MainActivity.this, MixSongsActivity.class);
                break;
            case R.id.comments_layout:
            case R.id.comments_tv:
            case R.id.comments_iv:
                // The expand animation gives tap feedback before the comments dialog for the
                // current track opens.
                comments_layout.startAnimation(expandIn);

                Dialog dialog = new CommentsDialog(MainActivity.this, currentSong.getMediaId());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });


                dialog.show();

                break;
            case R.id.action_search:
                AppUtils.startActivity(MainActivity.this, SearchActivity.class);
                break;
            // Toggles between the song and its instrumental. Each way, it stops the player, sets
            // the flag and the matching duration, and restarts through playSong. Going back to the
            // song uses the full duration when the track is playable and the preview duration
            // otherwise.
            case R.id.instrumental_iv:
                if (currentSong.getIsPlayingInstrumental() == 1) {
                    AppUtils.showLongToast(MainActivity.this, "Playing song");
                    instrumental_iv.startAnimation(expandIn);

                    audioPlayer.stop();

                    currentSong.setIsPlayingInstrumental(0); // song
                    currentSong.setMediaDuration(AppUtils.canPlayMusic(currentSong) ? currentSong.getFullDuration() : currentSong.getPreviewDuration());
                    playSong(currentSong, tabNo);


                    imageViewObjectAnimator.start();

                } else {
                    AppUtils.showLongToast(MainActivity.this, "Playing instrumental");
                    instrumental_iv.startAnimation(expandIn);

                    audioPlayer.stop();

                    currentSong.setMediaDuration(currentSong.getInstrumentalDuration());
                    currentSong.setIsPlayingInstrumental(1); // instrumental
                    playSong(currentSong, tabNo);

                    imageViewObjectAnimator.start();

                }
                break;

            case R.id.btn_play:
                if (currentSong != null) {
                    togglePlayback(v);
                }
                break;

            case R.id.btn_backward:
                audioPlayer.playPrevious();

                break;
            case R.id.buy_full_album:
                if (User.getCurrentUser().getObjectId() == null) {
                    AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
                } else {
                    // Pauses before the album payment dialog so audio does not play behind it.
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        imageViewObjectAnimator.pause();
                    }

                    Dialog d = new PayAlbumDialog(MainActivity.this, currentSong.getAlbumPrice(),
                            currentSong.getCollectionId(),
                            currentSong.getCollectionName(),
                            currentSong.getArtistId());
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.show();
                }
                break;
            case R.id.fab:
                if (User.getCurrentUser().getObjectId() == null) {
                    AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
                } else {
                    AppUtils.startActivity(MainActivity.this, SelectUpload.class);
                }
                break;

            case R.id.btn_forward:
                audioPlayer.playNext();
                break;
            case R.id.dislikes_iv:
            case R.id.dislikes_layout:
            case R.id.dislikes_tv:
                // After the vote, the opposite row is disabled for the updated track.
                dislikeSong();

                updateVoteButtons(currentSong);
                break;

            case R.id.like_iv:
            case R.id.likes_layout:
            case R.id.likes_tv:
                likeSong();

                updateVoteButtons(currentSong);
                break;
            case R.id.profile_iv:
                AppUtils.startActivity(MainActivity.this, ProfileActivity.class);
                break;
            case R.id.notifications_iv:
                AppUtils.startActivity(MainActivity.this, NotificationsActivity.class);
                break;
            case R.id.get_full_access_btn:
                // After a purchase, onPlanDialogDismissed has already pointed currentSong at the
                // full track. This restarts it from the start, collapses the panel and refreshes
                // the notification dot.
                requestPlanSelection(spin_kit_child, MainActivity.this, new DoneCallback() {
                    @Override
                    public void onDone() {
                        audioPlayer.stop();

                        AppUtils.showLongToast(MainActivity.this, "success");

                        playSong(currentSong, tabNo);

                        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }

                        loadNotifications();
                    }
                });
                break;
            case R.id.details_tv:
            case R.id.lyrics_tv:
            case R.id.lyrics_layout:
            case R.id.lyrics_scrollview:
            case R.id.view_flipper:
                // Each tap moves the flipper to its next child, cycling between the details and
                // the lyrics.
                view_flipper.showNext();
                break;
            case R.id.more_iv:
                showPostMenu(currentSong, v);
                break;
        }
    }


    /**
     * Builds the screen in order. It sets up the toolbar and TinyDB, then the pager and its tabs,
     * then the fragments, player and views. Next come the contacts sync, reminders, the version
     * checks from cached and then server values, the click wiring and the rotation animator, and
     * finally the notification dot and the update check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Admin accounts are sent to the admin screen with a cleared task. onCreate still runs to
        // the end.
        if (User.getCurrentUser().getObjectId() != null &&
                User.getCurrentUser().getUserType() == 1) {

            AppUtils.startActivityClearTask(MainActivity.this, AdminActivity.class);

        }

        toolbar = findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tinyDB = new TinyDB(this);

        expandIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.expand);

        // The adapter reads the fragment fields only when the pager first lays out, after onCreate
        // returns, so assigning them further down still works.
        MainPagerAdapter mainPagerAdapter =
                new MainPagerAdapter(this, getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(mainPagerAdapter);
        tabs = findViewById(R.id.tabs);
        notifications_iv = findViewById(R.id.notifications_iv);
        not_seen_notifications_iv = findViewById(R.id.not_seen_notifications_iv);

        view_flipper = findViewById(R.id.view_flipper);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view_flipper.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // Screens with a density below 2 get a 400dp flipper, and denser screens get 220dp.
        if (density < 2) {
            params.height = AppUtils.dpToPx(this, 400);

        } else {
            params.height = AppUtils.dpToPx(this, 220);
        }

        view_flipper.setLayoutParams(params);

        details_tv = findViewById(R.id.details_tv);

        lyrics_tv = findViewById(R.id.lyrics_tv);
        lyrics_scrollview = findViewById(R.id.lyrics_scrollview);
        lyricsLayout = findViewById(R.id.lyrics_layout);
        more_iv = findViewById(R.id.more_iv);

        spin_kit_child = findViewById(R.id.spin_kit_child);

        acapella_layout = findViewById(R.id.acapella_layout);

        more_iv.setOnClickListener(this);
        notifications_iv.setOnClickListener(this);
        view_flipper.setOnClickListener(this);
        details_tv.setOnClickListener(this);
        lyrics_tv.setOnClickListener(this);
        lyricsLayout.setOnClickListener(this);
        lyrics_scrollview.setOnClickListener(this);

        acapella_layout.setOnClickListener(this);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Saves the selected tab so the next launch opens on it through setCurrentItem
                // below.
                tinyDB.putInt("pagerPosition", i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        viewPager.setCurrentItem(tinyDB.getInt("pagerPosition"), false);

        like_iv = findViewById(R.id.like_iv);
        likes_tv = findViewById(R.id.likes_tv);
        likes_layout = findViewById(R.id.likes_layout);
        dislikes_iv = findViewById(R.id.dislikes_iv);
        dislikes_tv = findViewById(R.id.dislikes_tv);
        dislikes_layout = findViewById(R.id.dislikes_layout);

        comments_tv = findViewById(R.id.comments_tv);
        comments_iv = findViewById(R.id.comments_iv);
        comments_layout = findViewById(R.id.comments_layout);

        instrumental_iv = findViewById(R.id.instrumental_iv);

        // Give the TabLayout the ViewPager

        tabs.setupWithViewPager(viewPager);

        tabs.setTabTextColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));

        musicFragment = new MusicFragment();
        musicGenresFragment = new MusicGenresFragment();
        playListFragment = new PlaylistFragment();

        // Must run before any playback. bindViews must follow, because it needs the layout views
        // that the player callbacks update.
        initPlayer();

        bindViews();

        requestContactsPermission();

        ReminderJob reminderJob = new ReminderJob();
        reminderJob.scheduleReminder(this, 7, 0, 7, 30);
        reminderJob.scheduleReminder(this, 19, 0, 19, 30);


        // Acts on the last saved server settings right away, before the fresh query below returns.
        checkAppVersion(tinyDB.getInt("onlineCode"), tinyDB.getInt("crucialVersionCode"), tinyDB.getInt("shouldNotifyVersionCode"), tinyDB.getInt("maintenanceMode"), tinyDB.getString("versionName"));

        DatabaseRequests.query(MainActivity.this,
                "SELECT * FROM ApplicationData",
                new ResultCallback() {
                    @Override
                    public void onResult(String applicationDataString, int resultCode) {

                        try {
                            JsonObject arrayJsonObj = parser.parse(applicationDataString)
                                    .getAsJsonObject();

                            int error = arrayJsonObj.get("error").getAsInt();
                            if (error == 0) {

                                // Uses the first row of ApplicationData. It re-checks the version
                                // and then caches the values. Only a JSON syntax error is caught
                                // here.
                                JsonObject applicationJsonObj = arrayJsonObj.getAsJsonArray("object")
                                        .get(0)
                                        .getAsJsonObject();


                                int onlineCode =
                                        applicationJsonObj.get("versionCode").getAsInt();
                                int crucialVersionCode =
                                        applicationJsonObj.get("crucialVersionCode").getAsInt();
                                int shouldNotifyVersionCode =
                                        applicationJsonObj.get("shouldNotifyVersionCode").getAsInt();
                                String onlineVerName =
                                        AppUtils.getJsonString("versionName", applicationJsonObj);
                                int maintenanceMode =
                                        applicationJsonObj.get("maintenanceMode").getAsInt();


                                checkAppVersion(onlineCode, crucialVersionCode, shouldNotifyVersionCode, maintenanceMode, onlineVerName);

                                saveServerConfig(tinyDB, onlineCode, maintenanceMode, onlineVerName, crucialVersionCode, shouldNotifyVersionCode);
                            }

                        } catch (JsonSyntaxException j) {
                        }

                    }
                });


        instrumental_iv.setOnClickListener(this);
        like_iv.setOnClickListener(this);
        likes_tv.setOnClickListener(this);
        likes_layout.setOnClickListener(this);
        dislikes_iv.setOnClickListener(this);
        dislikes_tv.setOnClickListener(this);
        dislikes_layout.setOnClickListener(this);
        comments_layout.setOnClickListener(this);
        comments_tv.setOnClickListener(this);
        comments_iv.setOnClickListener(this);

        // One full turn every 20 seconds, restarting without end. The accelerating interpolator
        // makes each turn start slowly and speed up.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(image_songAlbumArt, "rotation",
                0f, 360f);
        imageViewObjectAnimator.setDuration(20000); // milliseconds
        imageViewObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        imageViewObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());


        // Notifications are only loaded and shown for a signed-in user.
        if (User.getCurrentUser().getObjectId() != null) {
            loadNotifications();
            notifications_iv.setVisibility(View.VISIBLE);
        } else {
            notifications_iv.setVisibility(View.GONE);
        }

        checkForAppUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending upload repeats so the loop stops with this activity.
        streamsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.about:

                AppUtils.startActivity(MainActivity.this, AboutActivity.class);
                break;

            case R.id.action_scan:

                if (User.getCurrentUser().getObjectId() == null) {
                    AppUtils.showLongToast(MainActivity.this, "Please log in first");
                    AppUtils.startActivity(MainActivity.this, SignUpDialog.class);
                } else {
                    AppUtils.startActivity(MainActivity.this, QRScannerActivity.class);
                }
                break;

        }

        // Both handled items still fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapses the panel when leaving while music plays.
        if (audioPlayer.isPlaying()) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Re-tints the toolbar icons and registers this activity as the player's listener on each
     * resume, so this instance gets the callbacks. For a signed-in user it starts the upload loop
     * and loads the profile picture. It adds a panel listener and sets the panel from currentSong.
     * It then handles the deep-link and push extras and refreshes a plan dialog that is still
     * showing.
     */
    @Override
    protected void onResume() {
        super.onResume();


        Drawable upArrow = androidx.core.graphics.drawable.DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), com.flutterwave.raveandroid.R.drawable.ic_arrow_back_black_24dp, null));
        androidx.core.graphics.drawable.DrawableCompat.setTint(upArrow, getResources().getColor(R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbar.getOverflowIcon().setTint(getResources().getColor(R.color.white));

        try {
            if (audioPlayer != null) {
                audioPlayer.setPlaybackListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (User.getCurrentUser().getObjectId() != null) {
            if (!streamsLoop) uploadStreams(); // one upload loop, however often Main resumes

            profilePicture = User.getCurrentUser().getProfilePicture();
            imageLoader.displayImage(profilePicture
                    , profile_iv, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // An empty result or a failed load both fall back to the default
                            // account icon.
                            if (loadedImage == null)
                                profile_iv.setImageResource(R.drawable.ic_account_circle_grey_500_24dp);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            profile_iv.setImageResource(R.drawable.ic_account_circle_grey_500_24dp);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

        }

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    // The first expansion shows a one-time tip on the album art. The flag is saved
                    // before showing so the tip never repeats.
                    boolean alreadyShownShowCase = tinyDB.getBoolean("tapForLyrics");
                    if (!alreadyShownShowCase) {
                        tinyDB.putBoolean("tapForLyrics", true);
                        com.github.amlcurran.showcaseview.ShowcaseView.Builder showcaseBuilder = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(MainActivity.this);
                        showcaseBuilder.setStyle(R.style.CustomShowcaseTheme);

                        com.github.amlcurran.showcaseview.targets.ViewTarget targetIt = new com.github.amlcurran.showcaseview.targets.ViewTarget(image_songAlbumArt);
                        showcaseBuilder.setTarget(targetIt);

                        com.github.amlcurran.showcaseview.ShowcaseView sMaterialShowcase = showcaseBuilder.build();
                        sMaterialShowcase.setContentTitle("Tap to view song details");
                        sMaterialShowcase.setContentText("Tap again to view the lyrics. Some artists post songs along with the lyrics.");

                        sMaterialShowcase.show();
                    }
                } else if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {

                    try {

                        // With the panel collapsed, both lists get 80dp of bottom padding. A
                        // NullPointerException from fragments whose views do not exist yet is
                        // ignored.
                        musicFragment.musicRecyclerView.setPadding(AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 80));

                        playListFragment.musicListView.setPadding(AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 0), AppUtils.dpToPx(MainActivity.this, 80));

                    } catch (NullPointerException ignored) {

                    }

                }

                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    AppUtils.setFabMargins(MainActivity.this, fab);
                }

                if (newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    fab.setVisibility(View.GONE);

                } else {
                    fab.setVisibility(View.VISIBLE);

                }

            }
        });
        // With a track, the panel shows collapsed and is rebound; without one, it is hidden
        // entirely.
        if (currentSong != null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

            bindSongDetails(currentSong);
            AppUtils.setFabMargins(MainActivity.this, fab);
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }


        // Brings the button and rotation back in line with audio that kept playing while the
        // activity was away.
        if (audioPlayer.isPlaying()) {
            btn_play.showPlaying();
            imageViewObjectAnimator.start();
        }

        if (getIntent().hasExtra("fromDeepLink") && currentSong != null) {
            getIntent().removeExtra("fromDeepLink"); // played once, not again on every return
            playSong(currentSong, tabNo);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Logs every extra of the launching intent, printing "NULL" for null values.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.e("Sfdsfsds", key + " : " + (value != null ? extras.get(key) : "NULL"));
            }
        }

        if (getIntent().hasExtra("fromPush")) {
            getIntent().removeExtra("fromPush"); // played once, not again on every return

            if (getIntent().hasExtra("musicId")) {
                // A push that carries a musicId plays the track saved in TinyDB under
                // "notificationMusic", not one looked up by that id.
                currentSong = (MediaTrack) tinyDB.getObject("notificationMusic", MediaTrack.class);

                playSong(currentSong, tabNo);
            }
        }

        if (selectPlanDialog != null && selectPlanDialog.isShowing()) {
            selectPlanDialog.refresh();
        }

    }

    /**
     * Makes a track current and resets the controls. The slider runs from 0 to the duration in
     * milliseconds; for example, 180 s gives a maximum of 180000. Progress and total time are then
     * refreshed, and the details are bound.
     */
    public void setCurrentSong(MediaTrack mediaTrack) {
        currentSong = mediaTrack;
        audioPg.setValue(0);
        audioPg.setMin(0);
        int totalDuration = Integer.valueOf(mediaTrack.getMediaDuration()).intValue() * 1000;
        audioPg.setMax(totalDuration);

        updateProgress(0);
        updateTotalTime();
        bindSongDetails(mediaTrack);
    }

    /**
     * Supplies the four tabs. Positions 0 to 2 return the activity's own fragment fields. Position
     * 3 creates a new VideosFragment each time getItem is called, which FragmentPagerAdapter does
     * only when that page has no fragment yet.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            switch (position) {
                case 0:

                    fragment = musicFragment;

                    break;

                case 1:
                    fragment = musicGenresFragment;
                    break;
                case 2:
                    fragment = playListFragment;
                    break;
                case 3:
                    fragment = new VideosFragment();
                    break;


            }
            return fragment;
        }


        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a position without a case returns
            // null.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "MUSIC";

                case 1:
                    return "GENRES";

                case 2:
                    return "PLAYLIST";

                case 3:
                    return "VIDEOS";

            }
            return null;
        }

    }
}
