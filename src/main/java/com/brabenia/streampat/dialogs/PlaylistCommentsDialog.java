/*
 * Shows the comments left on one user's playlist and lets the signed-in user add one. The
 * constructor takes the playlist owner's username and id and casts the context to Activity.
 * onCreate binds the views and calls loadComments, which queries the comments joined with their
 * senders and either fills the list or shows the empty label. Posting is a form POST over a
 * certificate-pinned TLS connection. On success the same query runs again, so a new comment
 * appears only after that second round trip.
 */
package com.brabenia.streampat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.adapters.CommentsAdapter;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PlaylistCommentsDialog extends Dialog implements View.OnClickListener {
    private Button cancel_btn, post_btn;
    private EditText comment_et;
    private TextView empty_tv, title_tv;
    private RecyclerView comments_rcv;
    private JsonParser parser = new JsonParser();
    private EditText new_password_again_et, new_password_et;
    private Activity activity;
    private Context context;
    private ProgressBar progress;
    private SpinKitView spin_kit;
    private User currentUser;
    private String username, userId;

    /**
     * The Activity cast throws ClassCastException for any context that is not an Activity, such as
     * the application context.
     */
    public PlaylistCommentsDialog(Context context, String username, String userId) {
        super(context);
        this.activity = (Activity) context;
        this.context = context;
        this.username = username;
        this.userId = userId;
    }


    /**
     * The LEFT OUTER JOIN keeps a comment even when its sender has no row in Users, leaving those
     * user columns empty. The callback treats error 0 as a filled list and error 1 as no comments.
     * Any other value changes neither view.
     */
    private void loadComments() {

        DatabaseRequests.query(context, "SELECT PlaylistComments.*, Users.* FROM PlaylistComments LEFT OUTER JOIN Users ON PlaylistComments.senderId = Users.userId WHERE PlaylistComments.receiverId = '" + userId + "'", new ResultCallback() {
            @Override
            public void onResult(String response, int code) {

                spin_kit.setVisibility(View.GONE);
                try {
                    // Only JsonSyntaxException is caught. A reply with no error key makes get
                    // return null, and the getAsInt call then throws out of the callback.
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();

                    int error = jsonObject.get("error").getAsInt();

                    if (error == 0) {
                        empty_tv.setVisibility(View.GONE);
                        comments_rcv.setVisibility(View.VISIBLE);
                        JsonArray jsonArray = jsonObject.getAsJsonArray("object");
                        // Each load installs a new adapter, so a reload redraws the whole list
                        // instead of appending.
                        comments_rcv.setAdapter(new CommentsAdapter(context, jsonArray));

                    } else if (error == 1) {
                        empty_tv.setVisibility(View.VISIBLE);
                        comments_rcv.setVisibility(View.GONE);
                    }
                } catch (JsonSyntaxException e) {
                    AppUtils.showErrorDialog(e.getMessage(), response, context);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_btn:
                // The text is trimmed, so input of only whitespace counts as empty and nothing is
                // posted.
                String message = comment_et.getText().toString().trim();

                // A user without an object id is routed to sign-up before the message text is even
                // checked.
                if (User.getCurrentUser().getObjectId() == null) {
                    AppUtils.startActivity(context, SignUpDialog.class);
                } else if (!message.isEmpty()) {

                    // The progress bar replaces the button and the field is cleared at once; the
                    // typed text survives in message, which getParams uses later.
                    progress.setVisibility(View.VISIBLE);
                    post_btn.setVisibility(View.INVISIBLE);
                    comment_et.setText("");

                    // As in the other pinned requests, the URL passed in is ignored and the fixed
                    // comment endpoint is opened with the bundled certificate; on failure null is
                    // returned to Volley.
                    HurlStack stack = new HurlStack() {
                        @Override
                        protected HttpURLConnection createConnection(URL url) {
                            {
                                HttpsURLConnection httpsURLConnection = null;
                                try {
                                    httpsURLConnection = TlsConnections.openConnection("https://music.example/app_reloaded/comment_on_playlist.php", activity, R.raw.infosylum_cert, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return httpsURLConnection;

                            }

                        }

                    };

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://music.example/app_reloaded/comment_on_playlist.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    progress.setVisibility(View.GONE);
                                    post_btn.setVisibility(View.VISIBLE);
                                    try {
                                        final JSONObject jsonObject = AppUtils.parseJsonObject(response);
                                        int success = jsonObject.getInt("success");
                                        // A reply without a message key throws JSONException here,
                                        // even when success is 1, and the catch shows the raw
                                        // response.
                                        String message = AppUtils.parseJsonObject(response).getString("message");

                                        if (success == 1) {

                                            AppUtils.showShortToast(context, "posted");
                                            // The spinner is shown again because loadComments
                                            // hides it when its result arrives.
                                            spin_kit.setVisibility(View.VISIBLE);
                                            loadComments();

                                        } else {
                                            // A rejected post shows the server's own message text.
                                            AppUtils.showErrorDialog("Error", message, context);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppUtils.showErrorDialog(e.getMessage(), response, context);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Restores the button on network failure so the user can retry; the
                            // cleared text is not put back.
                            progress.setVisibility(View.GONE);
                            post_btn.setVisibility(View.VISIBLE);
                            AppUtils.showErrorDialog("An error occurred", error.toString(), activity);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> param = new HashMap<>();
                            param.put("userId", User.getCurrentUser().getObjectId());
                            // This is the trimmed text captured when the button was tapped, not
                            // the now-empty field.
                            param.put("message", message);
                            param.put("receiverId", userId);
                            return param;
                        }
                    };
                    // 40000 ms per attempt with Volley's default retry count and backoff
                    // multiplier.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    Volley.newRequestQueue(activity, stack).add(stringRequest);

                }

                break;

            case R.id.cancel_btn:
                // cancel closes the dialog through the cancel path, so an attached cancel listener
                // also fires.
                cancel();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_playlist_comments);

        cancel_btn = findViewById(R.id.cancel_btn);
        post_btn = findViewById(R.id.post_btn);
        comment_et = findViewById(R.id.comment_et);
        empty_tv = findViewById(R.id.empty_tv);
        progress = findViewById(R.id.progress);
        spin_kit = findViewById(R.id.spin_kit);
        title_tv = findViewById(R.id.title_tv);
        comments_rcv = findViewById(R.id.comments_rcv);
        // The layout manager is set once here; loadComments only swaps adapters.
        comments_rcv.setLayoutManager(new LinearLayoutManager(context));

        post_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        title_tv.setText("Comment on " + username + "'s playlist");

        // The first load starts right after binding, because its callback touches spin_kit,
        // empty_tv and comments_rcv.
        loadComments();

    }

}
