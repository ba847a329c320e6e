/*
 * Shows the comments for one music item and lets a signed-in user post a new one. loadComments
 * runs a query that joins Comments with their authors' Users rows, filtered by the escaped
 * musicId. It then either fills the RecyclerView with a new CommentsAdapter or shows the empty
 * label. It runs once when the dialog is created and again after each successful post. Posting
 * does not go through DatabaseRequests: it sends a Volley POST form request over an
 * HttpsURLConnection that TlsConnections opens with a bundled certificate resource. While a post
 * is pending the progress bar replaces the post button, and spin_kit covers the list while it
 * reloads.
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
import com.brabenia.streampat.adapters.CommentsAdapter;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class CommentsDialog extends Dialog implements View.OnClickListener {

    private JsonParser parser = new JsonParser();
    private User currentUser;

    private EditText new_password_et, new_password_again_et, comment_et;
    private Button cancel_btn, post_btn;
    private TextView empty_tv;
    private ProgressBar progress;
    private SpinKitView spin_kit;
    private RecyclerView comments_rcv;

    private Activity activity;
    private Context context;
    private String musicId;

    /**
     * The cast requires an Activity context. musicId both filters the comment query and tags each
     * posted comment.
     */
    public CommentsDialog(Context context, String musicId) {
        super(context);
        activity = (Activity) context;
        this.context = context;
        this.musicId = musicId;
    }

    /**
     * The LEFT OUTER JOIN keeps a comment even when no Users row matches its userId; that
     * comment's Users columns then come back null. Each call builds a new adapter from the whole
     * "object" array, so a reload replaces the list wholesale rather than appending to it.
     */
    private void loadComments() {
        DatabaseRequests.query(context, "SELECT Comments.*, Users.* FROM Comments LEFT OUTER JOIN Users ON Comments.userId = Users.userId WHERE Comments.musicId = '" + SqlEscaper.escape(musicId) + "'", new ResultCallback() {
            @Override
            public void onResult(String response, int code) {
                // The spinner is hidden before parsing, so it stops even when the response is
                // malformed.
                spin_kit.setVisibility(View.GONE);
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    int error = jsonObject.get("error").getAsInt();
                    // An error of 0 means rows came back under "object". An error of 1 means there
                    // are none, so the empty label replaces the list.
                    if (error == 0) {
                        empty_tv.setVisibility(View.GONE);
                        comments_rcv.setVisibility(View.VISIBLE);
                        JsonArray allComments = jsonObject.getAsJsonArray("object");
                        CommentsAdapter commentsAdapter = new CommentsAdapter(context, allComments);
                        comments_rcv.setAdapter(commentsAdapter);
                    } else if (error == 1) {
                        empty_tv.setVisibility(View.VISIBLE);
                        comments_rcv.setVisibility(View.GONE);
                    }
                } catch (JsonSyntaxException e) {
                    // A response that is not valid JSON shows the parser message together with the
                    // raw text.
                    AppUtils.showErrorDialog(e.getMessage(), response, context);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;

            case R.id.post_btn:
                String content = comment_et.getText().toString().trim();

                // A null object id counts as signed out: the sign-up activity opens and the typed
                // comment stays in the box, since the box is cleared only on the posting path.
                if(User.getCurrentUser().getObjectId() == null){
                    AppUtils.startActivity(context, SignUpDialog.class);
                } else {
                    // Text that is empty after trimming (for example only spaces) sends nothing
                    // and gives no feedback.
                    if (!content.isEmpty()) {
                        progress.setVisibility(View.VISIBLE);
                        post_btn.setVisibility(View.INVISIBLE);
                        // The box is cleared as soon as posting starts. From here on, the local
                        // content holds the only copy of the text that getParams sends.
                        comment_et.setText("");

                        // Volley calls createConnection for each attempt. This override ignores
                        // the url argument and always opens the fixed comment endpoint with the
                        // bundled certificate. If opening fails, the exception is printed and null
                        // is returned.
                        HurlStack hurlStack = new HurlStack() {
                            @Override
                            protected HttpURLConnection createConnection(URL url) {
                                HttpsURLConnection urlConnection = null;
                                try {
                                    urlConnection = TlsConnections.openConnection("https://service-host.example/app_reloaded/comment.php", activity, R.raw.infosylum_cert, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return urlConnection;
                            }
                        };

                        // Volley form-encodes the map from getParams as the POST body. It hands
                        // the response body string to the listener on the main thread, which is
                        // why the listener can touch views directly.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service-host.example/app_reloaded/comment.php",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        progress.setVisibility(View.GONE);
                                        post_btn.setVisibility(View.VISIBLE);
                                        try {
                                            // The response is parsed once per field. A "success"
                                            // of 1 shows the toast and reloads the list; any other
                                            // value shows "message". A failure while reading
                                            // either field lands in the catch below.
                                            int success = AppUtils.parseJsonObject(response).getInt("success");
                                            String message = AppUtils.parseJsonObject(response).getString("message");
                                            if (success == 1) {
                                                AppUtils.showLongToast(context, "posted");
                                                // The spinner is shown again here because
                                                // loadComments hides it only when its own response
                                                // arrives.
                                                spin_kit.setVisibility(View.VISIBLE);
                                                loadComments();
                                            } else {
                                                AppUtils.showErrorDialog("Error", message, context);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AppUtils.showErrorDialog(e.getMessage(), response, context);
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Network failures, timeouts and HTTP error statuses
                                        // arrive here. The button comes back so the user can
                                        // retry, but the cleared text is not restored.
                                        progress.setVisibility(View.GONE);
                                        post_btn.setVisibility(View.VISIBLE);
                                        AppUtils.showErrorDialog("An error occurred", error.toString(), activity);
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("userId", User.getCurrentUser().getObjectId());
                                params.put("message", content);
                                params.put("musicId", musicId);
                                return params;
                            }
                        };

                        // The request gets a 40000 ms initial timeout, with Volley's default retry
                        // count and backoff multiplier applied to later attempts.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A new request queue is created for each post, using the stack above so
                        // the connection carries the bundled certificate.
                        Volley.newRequestQueue(activity, hurlStack).add(stringRequest);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comments);

        cancel_btn = findViewById(R.id.cancel_btn);
        post_btn = findViewById(R.id.post_btn);
        comment_et = findViewById(R.id.comment_et);
        empty_tv = findViewById(R.id.empty_tv);
        progress = findViewById(R.id.progress);
        spin_kit = findViewById(R.id.spin_kit);
        comments_rcv = findViewById(R.id.comments_rcv);
        // The RecyclerView needs a layout manager before the adapter that loadComments sets can
        // show any rows.
        comments_rcv.setLayoutManager(new LinearLayoutManager(context));

        post_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        // The first load happens only after every view is bound, because its callback touches
        // spin_kit, empty_tv and comments_rcv.
        loadComments();
    }
}
