/*
 * Shows the plans in a list, the wallet balance, and pay, deposit and cancel buttons. Pay first
 * compares the plan's price with the cached balance. It then sends a balance update that the back
 * end applies only if the balance still covers the price. If a row was changed, it records a
 * Payments row, refreshes the cached user and sets purchased.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.adapters.PlanAdapter;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Lists the Plans rows; the chosen plan is paid from the wallet (topped up through DepositActivity). Only a payment
 * the balance covers gives the user an active subscription, with a Payments row of type 2, and sets purchased.
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {

    public boolean purchased;
    private final JsonArray plans;
    /**
     * Starts at 0, so paying without tapping a plan buys the first one.
     */
    private int selectedPosition;
    private Button pay_btn;
    private ProgressBar progress;
    private TextView balance_tv;

    public UpgradeDialog(Context context, JsonArray plans) {
        super(context);
        this.plans = plans;
    }

    /** Shows the balance again, e.g. after a deposit. */
    public void refresh() {
        // Reloads the current user from the back end before redrawing the balance, so a completed
        // deposit shows up.
        AppUtils.refreshCurrentUser(getContext(), (response, code) -> showBalance());
    }

    private void showBalance() {
        balance_tv.setText("Bal: KES " + AppUtils.formatNumber(User.getCurrentUser().getString("balance")));
    }

    /**
     * Restores the pay button that onClick hid and shows the error.
     */
    private void notPaid(String title, String message) {
        progress.setVisibility(View.INVISIBLE);
        pay_btn.setVisibility(View.VISIBLE);
        AppUtils.showErrorDialog(title, message, getContext());
    }

    private void pay(JsonObject plan) {
        String userId = SqlEscaper.escape(User.getCurrentUser().getObjectId());
        String price = SqlEscaper.escape(AppUtils.getJsonString("price", plan));
        // The balance >= price condition makes the deduction and the activation happen only when
        // the back end's own balance covers the price. For example, balance 300 and price 500
        // change no row.
        DatabaseRequests.update(getContext(), "Users SET balance = balance - " + price + ", hasActiveSubscription = 1 WHERE userId = '" + userId
                + "' AND balance >= " + price, (response, code) -> {
            JsonObject answer = code == 1 ? new JsonParser().parse(response).getAsJsonObject() : null;
            // A failed request, or an answer reporting 0 affected rows, counts as not paid. An
            // answer without affectedRows is taken as success.
            if (answer == null || (answer.has("affectedRows") && answer.get("affectedRows").getAsInt() == 0)) {
                notPaid("Payment not completed", "Your plan was not activated. Please check your balance and try again.");
                return;
            }
            // The insert's and refresh's results are not inspected. Once the deduction succeeded,
            // purchased is set when the refresh answers.
            DatabaseRequests.insert(getContext(), "INSERT INTO Payments (payerId, amount, paymentType, fullName, message) VALUES ('" + userId + "', " + price
                    + ", 2, '" + SqlEscaper.escape(AppUtils.getJsonString("planName", plan)) + "', 'Full access plan')", (response1, code1) ->
                    AppUtils.refreshCurrentUser(getContext(), (response2, code2) -> {
                        purchased = true;
                        dismiss();
                    }));
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.deposit_btn:
                AppUtils.startActivity(getContext(), DepositActivity.class);
                break;
            case R.id.pay_btn:
                // An empty plan list leaves nothing to pay for.
                if (plans.size() == 0) return;
                JsonObject plan = plans.get(selectedPosition).getAsJsonObject();
                // Client-side check against the cached balance. For example, price "500" with
                // balance "300" stops here with no request. The back end repeats the check in pay.
                if (Double.parseDouble(AppUtils.getJsonString("price", plan)) > Double.parseDouble(User.getCurrentUser().getString("balance"))) {
                    AppUtils.showErrorDialog("Insufficient balance", "kindly top up your account balance to continue this transaction", getContext());
                    return;
                }
                progress.setVisibility(View.VISIBLE);
                pay_btn.setVisibility(View.INVISIBLE);
                pay(plan);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade);
        RecyclerView plans_rcv = findViewById(R.id.plans_rcv);
        plans_rcv.setLayoutManager(new LinearLayoutManager(getContext()));
        PlanAdapter planAdapter = new PlanAdapter(getContext(), plans);
        // Only the last tapped position is kept; the adapter decides how the selection looks.
        planAdapter.setOnItemClickListener((view, position) -> selectedPosition = position);
        plans_rcv.setAdapter(planAdapter);
        pay_btn = findViewById(R.id.pay_btn);
        progress = findViewById(R.id.progress);
        balance_tv = findViewById(R.id.balance_tv);
        showBalance();
        pay_btn.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.deposit_btn).setOnClickListener(this);
    }
}
