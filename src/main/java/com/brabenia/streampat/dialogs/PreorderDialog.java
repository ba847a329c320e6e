/*
 * Charges the current user for a pre-release and records the preorder, using a JSON object that
 * supplies price, preorderId and projectName. The constructor reads price into amount. onClick
 * checks amount against the cached balance and then chains two database calls. First an update
 * subtracts the amount from the user's balance, and only if it reports error 0 does an insert into
 * Preorders run. If the insert returns code 1, the user gets a push notification and a feedback
 * entry and the dialog closes.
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

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.Callback;
import com.brabenia.streampat.helpers.User;

import java.util.Calendar;

public class PreorderDialog extends Dialog implements View.OnClickListener {
    private Button deposit_btn, register_btn;
    private LinearLayout people_layout, groups_layout;
    private RecyclerView groups_rcv, new_chat_rcv;
    private TextView account_charge_tv, balance_tv;
    private JsonParser parser = new JsonParser();
    private Context context;
    private boolean isSaving, paidSuccessfully;
    private Calendar mCalendar = Calendar.getInstance();
    private ProgressBar progress;
    private double amount;
    private SpinKitView spin_kit;
    private Callback onFinishPayListener;
    private CheckBox copyright_cb, auto_deduct_cb;
    private TinyDB tinyDB;
    private JsonObject jsonObject;

    /**
     * jsonObject must contain a numeric price; without it get returns null and getAsDouble throws,
     * so the dialog is never built.
     */
    public PreorderDialog(Context context, JsonObject jsonObject) {
        super(context);
        this.context = context;
        this.jsonObject = jsonObject;
        this.amount = jsonObject.get("price").getAsDouble();
        tinyDB = new TinyDB(context);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.register_btn:

                // Equal values pass, so amount 300.0 with balance "300" goes ahead; a missing or
                // non-numeric balance throws NumberFormatException or NullPointerException.
                if(amount <= Double.parseDouble(User.getCurrentUser().getString("balance"))){
                    // Making the button unclickable before the first call stops a second tap from
                    // charging twice while the chain runs.
                    register_btn.setClickable(false);

                    spin_kit.setVisibility(View.VISIBLE);

                    // The amount is concatenated in double form, so a price of 300 gives balance -
                    // 300.0.
                    DatabaseRequests.update(context, "Users SET balance = balance - "+amount + " WHERE userId = '"+User.getCurrentUser().getObjectId()+"'", (response, code) -> {
                        try {
                            if (parser.parse(response).getAsJsonObject().get("error").getAsInt() == 0) {

                                // The insert starts only after the update reported error 0, so the
                                // balance has already been reduced when it runs. The row stores
                                // the object's preorderId value in the prereleaseId column.
                                DatabaseRequests.insert(context, "INSERT " +
                                        " INTO Preorders (userId, prereleaseId) " +
                                        " VALUES ('" + User.getCurrentUser().getObjectId() + "','" + AppUtils.getJsonString("preorderId", jsonObject) + "')", (insertResponse, insertCode) -> {

                                    spin_kit.setVisibility(View.GONE);

                                    // Any insert code other than 1 hides the spinner and leaves
                                    // the dialog open with no message.
                                    if (insertCode == 1) {

                                        String selectHimQuery = "SELECT * FROM Users WHERE userId = '" + User.getCurrentUser().getObjectId() + "'";
                                        String message = "You have successfully purchased " + AppUtils.getJsonString("projectName", jsonObject);
                                        // This push uses type 2, unlike the 0 used for the
                                        // feedback entry below.
                                        AppUtils.sendPushNotification(selectHimQuery, "Purchase successful", message, context, 2, null);
                                        AppUtils.postFeedbackRequest(selectHimQuery, message, context, 0, null);

                                        dismiss();
                                    }
                                });
                            } else {
                                // A non-zero error from the balance update shows the raw reply,
                                // and the insert is never attempted.
                                AppUtils.showErrorDialog("ex", response, context);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            AppUtils.showErrorDialog(e.toString(), response, context);
                        }
                    });
                }else{
                    AppUtils.showErrorDialog("Insufficient balance", "kindly top up your account balance to continue this transaction", context);
                }


                break;

            case R.id.deposit_btn:
                AppUtils.startActivity(context, DepositActivity.class);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preorder);

        spin_kit = findViewById(R.id.spin_kit);
        register_btn = findViewById(R.id.register_btn);
        copyright_cb = findViewById(R.id.copyright_cb);
        deposit_btn = findViewById(R.id.deposit_btn);
        balance_tv = findViewById(R.id.balance_tv);
        account_charge_tv = findViewById(R.id.account_charge_tv);
        auto_deduct_cb = findViewById(R.id.auto_deduct_cb);

        // The price is printed in double form, so 300 shows as 300.0.
        account_charge_tv.setText("Your account shall be charged sh " + amount);
        balance_tv.setText("Bal: Ksh" + AppUtils.formatNumber(User.getCurrentUser().getString("balance")));

        register_btn.setOnClickListener(this);

        deposit_btn.setOnClickListener(this);


    }


}
