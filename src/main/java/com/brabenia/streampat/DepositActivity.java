/*
 * Tops up the user's wallet through callbacks chained in order: a payment through RavePayManager,
 * then a balance update on the user's row, then a Payments record and a refresh of the cached user
 * before the screen closes. The deposit button is disabled as soon as a payment starts and enabled
 * again on each failure, so a second press cannot start another payment while one is running. The
 * balance label is read from the cached current user, which is why it is shown again only after
 * the refresh.
 */
package com.brabenia.streampat;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flutterwave.raveandroid.RavePayManager;
import com.github.ybq.android.spinkit.SpinKitView;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;

/** Tops up the wallet: the amount is paid through Rave and credited to the balance only when the payment succeeds. */
public class DepositActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView balance_tv;
    private EditText amount_et;
    private Button deposit_btn;
    private SpinKitView spin_kit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        balance_tv = findViewById(R.id.balance_tv);
        amount_et = findViewById(R.id.amount_et);
        deposit_btn = findViewById(R.id.deposit_btn);
        spin_kit = findViewById(R.id.spin_kit);
        deposit_btn.setOnClickListener(this);
        showBalance();
    }

    private void showBalance() {
        balance_tv.setText("Bal: KES " + User.getCurrentUser().getString("balance"));
    }

    @Override
    public void onClick(View v) {
        // Empty or non-numeric input becomes 0 and is rejected by the same check as negative
        // amounts.
        double amount;
        try {
            amount = Double.parseDouble(amount_et.getText().toString().trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            AppUtils.showErrorDialog("Error", "Please enter the amount to deposit.", this);
            return;
        }
        // Rounded once and kept as paid, so the amount charged and the amount credited are the
        // same value.
        final double paid = AppUtils.roundToDecimals(amount, 2);
        deposit_btn.setEnabled(false);
        // The reference joins the user id and the current milliseconds, e.g. user u42 at
        // 1700000000000 gives u42-1700000000000, so repeat deposits by the same user get different
        // references.
        new RavePayManager(paid, User.getCurrentUser().getObjectId() + "-" + System.currentTimeMillis()).pay((resultCode, txRef) -> {
            // Only a success result reaches creditWallet; any other result leaves the balance
            // untouched and lets the user try again.
            if (resultCode == RavePayManager.RESULT_SUCCESS) {
                creditWallet(paid);
            } else {
                deposit_btn.setEnabled(true);
                AppUtils.showErrorDialog("Payment not completed", "The payment was not completed, so your wallet was not credited.", this);
            }
        });
    }

    /**
     * Adds to the stored balance in SQL rather than writing a computed total, so the update does
     * not depend on the cached balance being current.
     */
    private void creditWallet(double amount) {
        spin_kit.setVisibility(View.VISIBLE);
        User user = User.getCurrentUser();
        String userId = SqlEscaper.escape(user.getObjectId());
        DatabaseRequests.update(this, "Users SET balance = balance + " + amount + " WHERE userId = '" + userId + "'", (result, code) -> {
            // Any code other than 1 means the balance was not changed, so the payment record and
            // the refresh are skipped.
            if (code != 1) {
                spin_kit.setVisibility(View.GONE);
                deposit_btn.setEnabled(true);
                AppUtils.showErrorDialog("Error", result, this);
                return;
            }
            // The refresh runs whatever this insert returns, so once the balance update succeeds
            // the screen always ends with the toast and finish.
            DatabaseRequests.insert(this, "INSERT INTO Payments (payerId, amount, paymentType, fullName) VALUES ('" + userId + "', "
                    + amount + ", 1, '" + SqlEscaper.escape(user.getString("fullName")) + "')", (result1, code1) ->
                    AppUtils.refreshCurrentUser(this, (result2, code2) -> {
                        spin_kit.setVisibility(View.GONE);
                        // The label now reads the refreshed balance, just before finish closes the
                        // screen.
                        showBalance();
                        AppUtils.showLongToast(this, "KES " + amount + " deposited");
                        finish();
                    }));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
