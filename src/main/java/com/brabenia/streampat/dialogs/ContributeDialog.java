/*
 * Sends money from the signed-in user to another user, who is identified by the userId passed in,
 * and offers a link to the deposit screen. On a contribute click the typed amount is checked as a
 * plain decimal and compared with the balance stored on the current user. The net amount is then
 * computed, and both figures are posted with the message over an HttpsURLConnection opened with a
 * bundled certificate resource. On a success response the dialog closes, a feedback message and a
 * push notification go to the recipient's Users row, and the current user is reloaded.
 * contributionAmount and amountAfterFee are fields so that getParams and the response lambda read
 * the values set by the same click.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ContributeDialog extends Dialog implements View.OnClickListener {

    private User currentUser;

    private EditText new_password_et, amount_et, message_et;
    private Button cancel_btn, contribute_btn;
    private ProgressBar progress;
    private TextView deposit_tv, balance_tv;
    private String userId;
    private String username;

    private Activity activity;
    private Context context;
    /**
     * Both fields are written in onClick before the request is queued. They are read later, by
     * getParams when the body is built and by the success handler when the message is composed.
     */
    double amountAfterFee;
    double contributionAmount;

    /**
     * The cast requires an Activity context. userId is the recipient: it is sent as artistId and
     * used to address the notifications.
     */
    public ContributeDialog(Context context, String userId, String username) {
        super(context);
        activity = (Activity) context;
        this.context = context;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;

            case R.id.deposit_tv:
                // Opens the deposit screen. This dialog stays open behind it, and its balance
                // label keeps the value it was given in onCreate.
                AppUtils.startActivity(context, DepositActivity.class);
                break;
            case R.id.contribute_btn:
                String amount = amount_et.getText().toString().trim();
                String message = message_et.getText().toString().trim();


                // The pattern accepts digits with an optional single dot and optional trailing
                // digits, or a dot followed by digits. So "25", "25.", "25.50" and ".5" pass,
                // while "", "-3", "1e3" and "1,000" fail. The message may be empty; only the
                // amount is checked.
                if (!amount.matches("\\d+\\.?\\d*|\\.\\d+")) {
                    AppUtils.showErrorDialog("Error", "Please fill in all the details", context);
                } else {
                    contributionAmount = Double.parseDouble(amount);
                    // The stored balance string is parsed on every click, and an amount equal to
                    // the whole balance is allowed. Example: 200 typed against a balance of 500
                    // passes, and the net amount becomes 190.0; 200 against 150 shows the
                    // insufficient-balance dialog.
                    if (contributionAmount <= Double.parseDouble(User.getCurrentUser().getString("balance"))) {
                        // the recipient is credited 95% of the contribution
                        amountAfterFee = contributionAmount * 0.95;
                        progress.setVisibility(View.VISIBLE);
                        contribute_btn.setVisibility(View.INVISIBLE);

                        // Volley asks this stack for each attempt's connection. It ignores the url
                        // argument and opens the fixed contribution endpoint with the bundled
                        // certificate, returning null if opening throws.
                        HurlStack hurlStack = new HurlStack() {
                            @Override
                            protected HttpURLConnection createConnection(URL url) {
                                HttpsURLConnection urlConnection = null;
                                try {
                                    urlConnection = TlsConnections.openConnection("https://service-host.example/app_reloaded/contribute_to_artist.php", context, R.raw.infosylum_cert, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return urlConnection;
                            }
                        };

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service-host.example/app_reloaded/contribute_to_artist.php",
                                response -> {
                                    progress.setVisibility(View.INVISIBLE);
                                    contribute_btn.setVisibility(View.VISIBLE);
                                    try {
                                        // Only a "success" of 1 counts as done; any other value
                                        // shows the raw response. A failure while reading the
                                        // field falls to the catch below.
                                        int success = AppUtils.parseJsonObject(response).getInt("success");
                                        if (success == 1) {

                                            AppUtils.showLongToast(context, "Contribution made successfully");
                                            // The dialog is dismissed before the notifications are
                                            // sent. Those calls take the captured context rather
                                            // than the dialog, so they still run.
                                            dismiss();
                                            // Both notifications reach the recipient through this
                                            // Users query. The amounts are concatenated with
                                            // Java's default double formatting, so 200 appears as
                                            // 200.0 and its net as 190.0.
                                            String feedbackQuery = "SELECT * FROM Users WHERE userId = '" + SqlEscaper.escape(userId) + "'";
                                            String receiverMessage = "You have received a contribution of sh'" + contributionAmount + "" +
                                                    " from " + User.getCurrentUser().getString("fullName") +
                                                    " An amount of sh" + amountAfterFee + " has been credited to your account. \n " + message;
                                            //notify receiver
                                            AppUtils.postFeedbackRequest(feedbackQuery, receiverMessage, context, 0, null);
                                            AppUtils.sendPushNotification(feedbackQuery, "Contribution received", "You have received a contribution of sh'" + contributionAmount + "" +
                                                    " from " + User.getCurrentUser().getString("fullName") + " " + message, context, 0, null);
                                            // The current user is reloaded after a successful
                                            // contribution, while the balance label is not touched
                                            // here.
                                            AppUtils.refreshCurrentUser(context);
                                        } else {
                                            AppUtils.showErrorDialog("Error", response, context);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppUtils.showErrorDialog(e.getMessage(), response, context);
                                    }
                                },
                                error -> {
                                    progress.setVisibility(View.INVISIBLE);
                                    contribute_btn.setVisibility(View.VISIBLE);
                                    AppUtils.showErrorDialog("An error occurred", error.toString(), context);
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("userId", User.getCurrentUser().getObjectId());
                                params.put("artistId", userId);
                                // The amounts are sent as Double.toString text, for example
                                // "200.0" and "190.0", and paymentType is sent as the string "5".
                                params.put("amount", String.valueOf(contributionAmount));
                                params.put("amountToPay", String.valueOf(amountAfterFee));
                                params.put("message", message);
                                params.put("paymentType", String.valueOf(5));
                                return params;
                            }
                        };
                        // The request gets a 40000 ms initial timeout, with Volley's default retry
                        // count and backoff multiplier for retries.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A new request queue is created per contribution, built on the custom
                        // stack above.
                        Volley.newRequestQueue(context, hurlStack).add(stringRequest);
                    } else {
                        AppUtils.showErrorDialog("Insufficient balance",
                                "kindly top up your account balance to continue this transaction", context);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contribute);

        message_et = findViewById(R.id.message_et);
        amount_et = findViewById(R.id.amount_et);
        cancel_btn = findViewById(R.id.cancel_btn);
        progress = findViewById(R.id.progress);
        deposit_tv = findViewById(R.id.deposit_tv);
        contribute_btn = findViewById(R.id.contribute_btn);
        balance_tv = findViewById(R.id.balance_tv);

        contribute_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        deposit_tv.setOnClickListener(this);

        currentUser = User.getCurrentUserFor(context);

        // The balance label is filled once, from the stored current user, when the dialog is
        // created.
        balance_tv.setText("Bal: " + User.getCurrentUser().getString("balance"));
    }
}
