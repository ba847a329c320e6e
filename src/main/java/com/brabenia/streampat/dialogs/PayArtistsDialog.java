/*
 * Shows how a distribution total is split across artists and, after confirmation, asks the server
 * to pay them out. The constructor stores the artist rows, the total and the week and year.
 * onCreate sums every row's userStreamSeconds and passes the rows, that sum and the total to
 * ArtistPayoutAdapter for the list. Tapping upgrade_button opens a confirm dialog, then posts
 * through PayArtistsHurlStack and PayoutStatsRequest, both given this dialog. On a success reply
 * paymentSucceeded is set and the dialog closes, so whoever showed it can read the flag
 * afterwards.
 */
package com.brabenia.streampat.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.adapters.ArtistPayoutAdapter;
import com.brabenia.streampat.adapters.PlanAdapter;

import org.json.JSONObject;

public class PayArtistsDialog extends Dialog implements View.OnClickListener, PlanAdapter.OnItemClickListener {
    private TextView amount_to_pay_tv, balance_tv;
    private RecyclerView plans_rcv;
    /**
     * Each element must be an object with an integer userStreamSeconds and a userId, or onCreate
     * throws while reading it.
     */
    private JsonArray jsonArray;
    private Button cancel_dia_button, upgrade_button;
    final double artistDistributions;
    final int weekOfYear, theYear;
    private SpinKitView spin_kit;
    /**
     * Sum of userStreamSeconds over all rows, filled in onCreate; rows of 120 and 80 give 200.
     */
    int totalStreamSeconds = 0;

    private float rateSum, mRating;

    private boolean canRank;
    Context context;
    private int noOfRankers;
    /**
     * Public so the code that shows this dialog can check, after dismissal, whether the server
     * reported success; this class only ever sets it to true.
     */
    public boolean paymentSucceeded;

    private JsonParser parser = new JsonParser();
    private int subscriptionType, selectedPosition = 0;
    private Button deposit_btn;

    public PayArtistsDialog(Context context, JsonArray jsonArray, double artistDistributions, int weekOfYear, int theYear) {
        super(context);
        this.jsonArray = jsonArray;
        this.context = context;
        this.artistDistributions = artistDistributions;
        this.weekOfYear = weekOfYear;
        this.theYear = theYear;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Stores the position reported by PlanAdapter's item callback.
        selectedPosition = position;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.upgrade_button:

                // The payout only starts from the confirm dialog's PAY button; Cancel passes a
                // null listener and just closes the prompt.
                new AlertDialog.Builder(context)
                        .setMessage("pay artists?")
                        .setPositiveButton("PAY", (dialog, which) -> {
                                    // Both helpers take this dialog as their first argument. The
                                    // request is a POST whose listeners are the two lambdas below.
                                    PayArtistsHurlStack hurlStack = new PayArtistsHurlStack(this);
                                    PayoutStatsRequest payoutStatsRequest = new PayoutStatsRequest(this, Request.Method.POST, "https://music.example/app_reloaded/pay_artists.php",
                                            response -> {
                                                spin_kit.setVisibility(View.GONE);
                                                try {
                                                    JSONObject jsonObject = AppUtils.parseJsonObject(response);
                                                    int success = jsonObject.getInt("success");

                                                    // Any success value other than 1 shows the raw
                                                    // response and leaves the dialog open with
                                                    // paymentSucceeded false.
                                                    if (success == 1) {

                                                        // The flag is set before dismiss, so a dismiss
                                                        // listener already sees true.
                                                        paymentSucceeded = true;
                                                        dismiss();

                                                    } else {
                                                        AppUtils.showErrorDialog("Error3", response, context);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    AppUtils.showErrorDialog(e.getMessage(), response, context);
                                                }
                                            }, error -> {
                                        spin_kit.setVisibility(View.GONE);
                                        // Both toString and getMessage are appended, so the body
                                        // shows the error type and its message.
                                        AppUtils.showErrorDialog("An error occurred", error.toString() + " " + error.getMessage(), context);
                                    });
                                    // 40000 ms per attempt with Volley's default retry count and
                                    // backoff multiplier.
                                    payoutStatsRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    Volley.newRequestQueue(context, hurlStack).add(payoutStatsRequest);
                                }
                        )
                        .setNegativeButton("Cancel", null).create().show();

                break;

            case R.id.deposit_btn:
                AppUtils.startActivity(context, DepositActivity.class);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_artists);

        String userIds = "";

        // Runs over every row before any view is bound, so the sum is complete when the adapter is
        // created.
        for (int i = 0; i < jsonArray.size(); i++) {

            JsonObject artistObject = jsonArray.get(i).getAsJsonObject();
            // getAsInt throws if a row lacks userStreamSeconds, which aborts onCreate.
            totalStreamSeconds += artistObject.get("userStreamSeconds").getAsInt();

            String customerId = AppUtils.getJsonString("userId", artistObject);
            // Builds a comma-led list, so ids a and b give ",a,b".
            userIds = userIds + "," + customerId;
        }

        userIds.substring(1);

        amount_to_pay_tv = findViewById(R.id.amount_to_pay_tv);
        plans_rcv = findViewById(R.id.plans_rcv);
        balance_tv = findViewById(R.id.balance_tv);
        deposit_btn = findViewById(R.id.deposit_btn);

        plans_rcv.setLayoutManager(new LinearLayoutManager(context));
        ArtistPayoutAdapter artistPayoutAdapter = new ArtistPayoutAdapter(context, jsonArray, totalStreamSeconds, artistDistributions);
        plans_rcv.setAdapter(artistPayoutAdapter);

        // The total is printed in Java double form, e.g. 5000 shows as 5000.0.
        amount_to_pay_tv.setText("To pay KES " + artistDistributions);

        cancel_dia_button = findViewById(R.id.cancel_dia_button);
        upgrade_button = findViewById(R.id.upgrade_button);
        spin_kit = findViewById(R.id.spin_kit);

        upgrade_button.setOnClickListener(this);

        // Closing through cancel_dia_button leaves paymentSucceeded false.
        cancel_dia_button.setOnClickListener(v -> dismiss());
    }

}
