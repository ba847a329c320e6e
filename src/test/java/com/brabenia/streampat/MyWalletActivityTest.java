/*
 * Tests the wallet screen and the deposit screen it opens, under Robolectric, with rows set up and
 * checked through SQL. deposit clicks the wallet's payment button, builds DepositActivity from the
 * Intent the wallet started, enters an amount and submits. withdraw opens the withdrawal dialog,
 * enters an amount and submits. The first test checks the shown balance and payment rows, that an
 * unpaid deposit credits nothing, and that a withdrawal too large for the balance is refused
 * before a smaller one is debited and recorded as payment type 6. The second makes payments
 * succeed only for one deposit, then refuses a withdrawal once the stored balance has fallen below
 * the amount.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.alert;
import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.helpers.User;
import com.flutterwave.raveandroid.RavePayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20: the wallet: balance and payments, deposits through the payment service, withdrawals. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {
    /**
     * Unique per test instance; it also supplies the phone number's last six digits.
     */
    private final String tag = "t" + System.nanoTime();

    /**
     * The balance as the database returns it, a string with two decimals such as "150.00".
     */
    private static String balance(String userId) {
        return rows("SELECT balance FROM Users WHERE userId = " + userId).get(0).getAsJsonObject().get("balance").getAsString();
    }

    private static DepositActivity deposit(MyWalletActivity wallet, String amount) {
        wallet.findViewById(R.id.make_payment_btn).performClick();
        // The wallet's recorded start is built into a running DepositActivity by hand, since
        // Robolectric does not carry out starts.
        DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
        ((TextView) deposit.findViewById(R.id.amount_et)).setText(amount);
        deposit.findViewById(R.id.deposit_btn).performClick();
        return deposit;
    }

    private static Dialog withdraw(MyWalletActivity wallet, String amount) {
        wallet.findViewById(R.id.withdraw_btn).performClick();
        // The latest dialog shown is taken to be the one the withdraw button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.amount_et)).setText(amount);
        dialog.findViewById(R.id.withdraw_btn).performClick();
        return dialog;
    }

    @Test
    public void theWalletShowsBalanceAndPaymentsAndWithdrawsWhatItHolds() {
        String me = signIn(tag, "fullName = 'Owner', balance = 150, phoneNumber = '0711" + tag.substring(tag.length() - 6) + "'");
        // A deposit of 150 (type 1, no receiver) and a payment of 20 to user 1 (type 3); the list
        // shows type 3 as BUY SONG at position 0 and type 1 as DEPOSIT at position 1.
        sql("INSERT INTO Payments (payerId, receiverId, amount, paymentType, fullName) VALUES (" + me + ", NULL, 150, 1, 'Owner'), (" + me + ", 1, 20, 3, 'Some Artist')");
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertEquals("KES 150.00", ((TextView) wallet.findViewById(R.id.balance_tv)).getText().toString());
        RecyclerView payments = wallet.findViewById(R.id.payments_rcv);
        waitFor(() -> payments.getAdapter() != null && payments.getAdapter().getItemCount() == 2);
        // Measured and laid out by hand so the list binds its rows; without a layout,
        // findViewHolderForAdapterPosition returns null.
        payments.measure(0, 0);
        payments.layout(0, 0, 480, 1000);
        assertEquals("transaction type: BUY SONG", ((TextView) payments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.transaction_type_tv)).getText().toString());
        assertEquals("Some Artist", ((TextView) payments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.receiver_tv)).getText().toString());
        assertEquals("transaction type: DEPOSIT", ((TextView) payments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.transaction_type_tv)).getText().toString());

        deposit(wallet, "50"); // the payment service answers unpaid: nothing is credited
        waitFor(() -> alert().startsWith("Payment not completed"));
        assertEquals("150.00", balance(me));

        // 200 is more than the balance of 150, so it is refused and the same dialog stays open for
        // a second amount.
        Dialog dialog = withdraw(wallet, "200");
        waitFor(() -> alert().startsWith("Insufficient balance"));
        ((TextView) dialog.findViewById(R.id.amount_et)).setText("100");
        dialog.findViewById(R.id.withdraw_btn).performClick();
        waitFor(() -> !dialog.isShowing());
        // 150 - 100 = 50.
        assertEquals("50.00", balance(me));
        assertEquals("[{\"amount\":\"100.00\",\"paymentType\":\"6\"}]", rows("SELECT amount, paymentType FROM Payments WHERE payerId = " + me + " AND paymentType = 6").toString());
        // The toast shows the amount as a double, 100.0, and starts with the phone number's fixed
        // 0711 prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("KES 100.0 withdrawn to 0711"));
    }

    @Test
    public void onlyAPaidDepositIsCreditedAndAWithdrawalTakesOnlyWhatTheBalanceHolds() {
        String me = signIn(tag, "balance = 10");
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // Payments succeed only around this deposit; the finally block switches that off again
        // even if the wait fails, so other tests are not affected.
        RavePayManager.succeedPaymentsForTests(true);
        try {
            DepositActivity paid = deposit(wallet, "40");
            // The deposit screen finishing marks the end of the paid deposit: 10 + 40 = 50.
            waitFor(paid::isFinishing);
        } finally {
            RavePayManager.succeedPaymentsForTests(false);
        }
        assertEquals("50.00", balance(me));
        // The cached current user must carry the new balance too, not only the database row.
        assertEquals("50.00", User.getCurrentUser().getString("balance"));
        assertEquals(1, rows("SELECT * FROM Payments WHERE payerId = " + me + " AND paymentType = 1 AND amount = 40").size());

        sql("UPDATE Users SET balance = 5 WHERE userId = " + me); // spent elsewhere since
        withdraw(wallet, "30");
        // 30 fits within the 50 the app last saw but not within the stored 5, so the refusal comes
        // after the amount is submitted.
        waitFor(() -> alert().endsWith("The withdrawal could not be made. Please try again."));
        assertEquals("5.00", balance(me));
        assertTrue(rows("SELECT * FROM Payments WHERE payerId = " + me + " AND paymentType = 6").isEmpty());
    }
}
