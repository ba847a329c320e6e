/*
 * Dialog that reads an amount, checks it against the stored user's balance, then sends two
 * database requests in sequence: an UPDATE that lowers the balance only where the row still covers
 * the amount, and, once that succeeds, an INSERT of the payment record. While a request is out the
 * progress bar replaces the withdraw button, and done() swaps them back on failure. After the
 * insert answers, the current user is reloaded through AppUtils and the dialog closes.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabenia.streampat.R;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Withdraws from the wallet to the user's phone number: the balance goes down only as far as it covers, and a Payments row (type 6) records it. */
public class WithdrawDialog extends Dialog implements View.OnClickListener {

    private EditText amount_et;
    private Button withdraw_btn;
    private ProgressBar progress;

    public WithdrawDialog(Context context) {
        super(context);
    }

    /**
     * Failure path: shows the withdraw button again so the user can retry, then reports the
     * message.
     */
    private void done(String message) {
        progress.setVisibility(View.INVISIBLE);
        withdraw_btn.setVisibility(View.VISIBLE);
        AppUtils.showErrorDialog("Withdraw", message, getContext());
    }

    @Override
    public void onClick(View v) {
        // The cancel button shares this listener; every other click is treated as the withdraw
        // button.
        if (v.getId() == R.id.cancel_btn) {
            cancel();
            return;
        }
        User user = User.getCurrentUser();
        double amount;
        try {
            // Text that is not a number counts as 0, so for example "abc" ends at the "Please
            // enter the amount" message below.
            amount = Double.parseDouble(amount_et.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            AppUtils.showErrorDialog("Error", "Please enter the amount", getContext());
            return;
        }
        // A quick local check against the balance stored with the current user, for example
        // balance "500" and amount 600 gives "You can withdraw up to KES 500"; the server
        // re-checks in the UPDATE.
        if (amount > Double.parseDouble(user.getString("balance"))) {
            AppUtils.showErrorDialog("Insufficient balance", "You can withdraw up to KES " + user.getString("balance"), getContext());
            return;
        }
        progress.setVisibility(View.VISIBLE);
        withdraw_btn.setVisibility(View.INVISIBLE);
        // sum is the parsed double as text, so an entry of 250 is sent as "250.0".
        String userId = SqlEscaper.escape(user.getObjectId()), sum = String.valueOf(amount);
        // The "balance >= sum" condition lets the server refuse when the row no longer covers the
        // amount, even if the stored balance was out of date.
        DatabaseRequests.update(getContext(), "Users SET balance = balance - " + sum + " WHERE userId = '" + userId + "' AND balance >= " + sum, (response, code) -> {
            JsonObject answer = code == 1 ? new JsonParser().parse(response).getAsJsonObject() : null;
            // Fails when the request code is not 1 or when the server reports zero changed rows;
            // an answer without "affectedRows" is taken as success.
            if (answer == null || (answer.has("affectedRows") && answer.get("affectedRows").getAsInt() == 0)) {
                done("The withdrawal could not be made. Please try again.");
                return;
            }
            // Runs only after the balance change; the user is both payer and receiver, and the
            // message names the stored phone number.
            DatabaseRequests.insert(getContext(), "INSERT INTO Payments (payerId, receiverId, amount, paymentType, fullName, message) VALUES ('" + userId + "', '" + userId + "', " + sum + ", 6, '"
                    + SqlEscaper.escape(user.getString("fullName")) + "', 'Withdrawal to " + SqlEscaper.escape(user.getString("phoneNumber")) + "')", (response1, code1) -> {
                // Reloads the user row so the balance shown elsewhere matches the server after the
                // deduction.
                AppUtils.refreshCurrentUser(getContext());
                AppUtils.showLongToast(getContext(), "KES " + sum + " withdrawn to " + user.getString("phoneNumber"));
                dismiss();
            });
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_withdraw);
        amount_et = findViewById(R.id.amount_et);
        withdraw_btn = findViewById(R.id.withdraw_btn);
        progress = findViewById(R.id.progress);
        ((TextView) findViewById(R.id.balance_tv)).setText("Bal: KES " + User.getCurrentUser().getString("balance"));
        withdraw_btn.setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }
}
