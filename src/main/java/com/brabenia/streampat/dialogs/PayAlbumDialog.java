/*
 * Shows an album or collection's price against the current user's balance and, once the user
 * confirms, posts the purchase to the server over a certificate-pinned TLS connection. The
 * constructor parses the price once into amount. onCreate binds the views, onClick checks the
 * cached balance and calls buyAlbum, and buyAlbum sends the POST and handles the reply. On a
 * success reply the buyer and the artist are notified, the cached user is refreshed, the dialog
 * closes and the main screen opens. onCreate must run before onClick, because spin_kit and
 * register_btn are only bound there.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonParser;
import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.Callback;
import com.brabenia.streampat.helpers.User;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PayAlbumDialog extends Dialog implements View.OnClickListener {
    private Button deposit_btn, register_btn;
    private LinearLayout people_layout, groups_layout;
    private RecyclerView groups_rcv, new_chat_rcv;
    private TextView account_charge_tv, balance_tv;
    private String collectionId, collectionName, artistId;
    private JsonParser parser = new JsonParser();
    private Context context;
    private boolean isSaving, paidSuccessfully;
    private Calendar mCalendar = Calendar.getInstance();
    private ProgressBar progress;
    private double amount;
    private SpinKitView spin_kit;
    private Callback onFinishPayListener;
    private CheckBox copyright_cb;
    private TinyDB tinyDB;

    /**
     * The price arrives as text and is parsed here, so a non-numeric string throws
     * NumberFormatException before the dialog is ever shown. For example, "150" becomes 150.0,
     * which is later displayed and sent as "150.0".
     */
    public PayAlbumDialog(Context context, String amount, String collectionId, String collectionName, String artistId) {
        super(context);
        this.context = context;
        this.amount = Double.parseDouble(amount);
        this.collectionName = collectionName;
        this.collectionId = collectionId;
        this.artistId = artistId;
        tinyDB = new TinyDB(context);
    }

    /**
     * Sends the purchase as a form POST and drives the spinner passed in, which the caller has
     * already made visible. Both the response and the error path hide it again.
     */
    private void buyAlbum(SpinKitView spinKitView) {

        // The overridden createConnection ignores the URL Volley passes and always opens the same
        // fixed purchase endpoint through TlsConnections with a bundled raw certificate resource.
        // That makes this stack usable only for this one request.
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                {
                    HttpsURLConnection httpsURLConnection = null;
                    try {
                        httpsURLConnection = TlsConnections.openConnection("https://music.example/app_reloaded/buy_album.php", context, R.raw.infosylum_cert, false);
                    } catch (Exception e) {
                        // If opening the connection throws, the exception is only printed and null
                        // is handed back to Volley.
                        e.printStackTrace();
                    }
                    return httpsURLConnection;

                }

            }

        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://music.example/app_reloaded/buy_album.php",
                response -> {

                    spinKitView.setVisibility(View.GONE);
                    try {

                        JSONObject jsonObject = AppUtils.parseJsonObject(response);
                        // A reply without an integer success key throws JSONException, which the
                        // catch below turns into an error dialog showing the raw response.
                        int success = jsonObject.getInt("success");
                        String message = AppUtils.parseJsonObject(response).getString("message");
                        // The buyer lookup query is built from the current user's object id and
                        // reused for both the feedback entry and the push notification below.
                        String selectHimQuery = "SELECT * FROM Users WHERE userId = '" + User.getCurrentUser().getObjectId() + "'";

                        if (success == 1) {

                            // Stored as a persistent flag; this path only ever writes true.
                            tinyDB.putBoolean("hasPaidForSomething", true);
                            AppUtils.postFeedbackRequest(selectHimQuery, "You have successfully added " + collectionName + " to your playlist", context, 0, collectionId);
                            AppUtils.sendPushNotification(selectHimQuery, "Purchase successful", "You have successfully added " + collectionName + " to your playlist", context, 0, null);

                            AppUtils.refreshCurrentUser(context);

                            // A second lookup query targets the collection's artist, so the seller
                            // receives a matching feedback entry and push notification.
                            String selectArtistQuery = "SELECT * FROM Users WHERE userId = '" + artistId + "'";

                            AppUtils.postFeedbackRequest(selectArtistQuery, "Someone has purchased your collection: " + collectionName, context, 0, collectionId);
                            AppUtils.sendPushNotification(selectArtistQuery, "New Purchase", "Someone has purchased your collection : " + collectionName, context, 0, null);

                            if (onFinishPayListener != null) {
                                onFinishPayListener.run();
                            }

                            // The dialog closes before pagerPosition is stored and MainActivity is
                            // started, so anything reading that key when MainActivity starts sees
                            // 1.
                            dismiss();

                            tinyDB.putInt("pagerPosition", 1);
                            AppUtils.startActivity(context, MainActivity.class);


                        } else {
                            // Any success value other than 1 shows the whole raw response under
                            // the title Error3.
                            AppUtils.showErrorDialog("Error3", response, context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showErrorDialog(e.getMessage(), response, context);
                    }
                }, error -> {
            // Volley routes transport failures, timeouts after all retries, and non-2xx statuses
            // here. The error's toString becomes the dialog body.
            spinKitView.setVisibility(View.GONE);
            AppUtils.showErrorDialog("An error occurred", error.toString(), context);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("userId", User.getCurrentUser().getObjectId());
                param.put("collectionId", collectionId);
                param.put("artistId", artistId);
                param.put("amount", String.valueOf(amount));
                param.put("paymentType", String.valueOf(4));
                return param;
            }
        };

        // Each attempt gets a 40000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A fresh request queue is built on the pinned stack above for every purchase.
        Volley.newRequestQueue(context, stack).add(stringRequest);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.register_btn:

                // Compares against the balance string cached on the current user; a missing or
                // non-numeric balance throws here. Equal values pass, e.g. amount 150.0 with
                // balance "150". Amount 150.0 with balance "100" shows the insufficient-balance
                // dialog and sends nothing.
                if (amount <= Double.parseDouble(User.getCurrentUser().getString("balance"))) {
                    // Making the button unclickable before the request stops a second tap from
                    // starting another purchase while this one is in flight.
                    register_btn.setClickable(false);

                    spin_kit.setVisibility(View.VISIBLE);
                    buyAlbum(spin_kit);
                } else {
                    AppUtils.showErrorDialog("Insufficient balance", "kindly top up your account balance to continue this transaction", context);
                }

                break;

            case R.id.deposit_btn:
                // Opens the deposit screen without dismissing this dialog.
                AppUtils.startActivity(context, DepositActivity.class);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_for_album);

        spin_kit = findViewById(R.id.spin_kit);
        register_btn = findViewById(R.id.register_btn);
        copyright_cb = findViewById(R.id.copyright_cb);
        deposit_btn = findViewById(R.id.deposit_btn);
        balance_tv = findViewById(R.id.balance_tv);
        account_charge_tv = findViewById(R.id.account_charge_tv);

        // amount is printed in double form, so a price of 150 shows as 150.0.
        account_charge_tv.setText("Your account shall be charged sh " + amount);
        balance_tv.setText("Bal: Ksh" + AppUtils.formatNumber(User.getCurrentUser().getString("balance")));

        register_btn.setOnClickListener(this);

        deposit_btn.setOnClickListener(this);
        deposit_btn.setOnClickListener(this);


    }


}
