/*
 * Shows the signed-in user's wallet: the balance and a list of past payments. onCreate first shows
 * any payment list cached in TinyDB under "localPayments". It then queries the Payments rows whose
 * payerId is the current user's object id, with the highest id first. When that reply reports
 * rows, they replace the cached list and are written back to the cache, so the next visit can show
 * them before the query returns. The balance label is refreshed in onResume from the current user
 * object. The two buttons open DepositActivity or a WithdrawDialog, and the inner PaymentsAdapter
 * turns each JSON payment object into one list row.
 */
package com.brabenia.streampat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.dialogs.WithdrawDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MyWalletActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView balance_tv, no_items_to_display_tv;
    private RecyclerView payments_rcv;
    private Button make_payment_btn, withdraw_btn;
    private TinyDB tinyDB;
    /**
     * One Gson parser serves both the cached string and the query reply.
     */
    private JsonParser parser = new JsonParser();
    private SpinKitView spin_kit;

    /**
     * Hides the spinner and installs a new adapter over the given array. It runs once for the
     * cached rows and again for the query result, so the later call replaces whatever list the
     * first one set.
     */
    private void loadPayments(JsonArray items){
        spin_kit.setVisibility(View.GONE);
        payments_rcv.setAdapter(new PaymentsAdapter(this,items));
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id decides which action runs.
        switch (v.getId()){
            case R.id.make_payment_btn:
                AppUtils.startActivity(this, DepositActivity.class);
                break;

            case R.id.withdraw_btn:
                // The title feature is requested before show so the dialog builds its window
                // without a title bar.
                Dialog withdrawDialog = new WithdrawDialog(this);
                withdrawDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                withdrawDialog.show();
                break;
         }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);

        setSupportActionBar(findViewById(R.id.app_bar));
        // getSupportActionBar is non-null only because setSupportActionBar ran just above; the up
        // arrow it enables is handled in onOptionsItemSelected by calling finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        balance_tv = findViewById(R.id.balance_tv);
        make_payment_btn = findViewById(R.id.make_payment_btn);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);
        withdraw_btn = findViewById(R.id.withdraw_btn);

        make_payment_btn.setOnClickListener(this);
        withdraw_btn.setOnClickListener(this);

        // TinyDB must exist before the cached list is read a few lines below.
        tinyDB = new TinyDB(this);
        spin_kit = findViewById(R.id.spin_kit);
        payments_rcv = findViewById(R.id.payments_rcv);
        payments_rcv.setLayoutManager(new LinearLayoutManager(this));

        // An empty string means nothing has been cached yet, so the spinner stays visible until
        // the query callback hides it.
        String localPayments = tinyDB.getString("localPayments");
        if(!localPayments.isEmpty()){
            loadPayments(parser.parse(localPayments).getAsJsonArray());
        }

        // Payments come back newest first by id. The reply is a JSON object whose "error" field
        // picks the branch: 0 means the rows are in the "object" array, and 1 means there are
        // none. Any other value leaves the screen as it is, apart from hiding the spinner.
        DatabaseRequests.query(this,"SELECT * FROM Payments WHERE payerId = '" + User.getCurrentUser().getObjectId() + "' ORDER BY Payments.id DESC", new ResultCallback() {
            @Override
            public void onResult(String result, int code) {
                // The spinner is hidden before parsing, so it disappears even when the reply turns
                // out to be malformed.
                spin_kit.setVisibility(View.GONE);
                try {
                    JsonObject resultJO = parser.parse(result).getAsJsonObject();
                    int error = resultJO.get("error").getAsInt();

                    if(error == 0){ // payments exist
                        no_items_to_display_tv.setVisibility(View.GONE);
                        JsonArray items = resultJO.getAsJsonArray("object");
                        loadPayments(items);
                        tinyDB.putString("localPayments",items.toString());
                    }

                    else if(error == 1){ // no payments exist
                        // Only the empty-state label changes here; the adapter and the cached
                        // string are left untouched.
                        no_items_to_display_tv.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e){
                    // A failure anywhere in parsing, including a reply with no "error" field,
                    // shows the exception message together with the raw reply text.
                    AppUtils.showErrorDialog(e.getMessage(),result,MyWalletActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from DepositActivity re-reads the balance from
        // the current user object. For a stored "250" the label shows "KES 250".
        balance_tv.setText("KES "+User.getCurrentUser().getString("balance"));

    }

    /**
     * Adapter over the raw JsonArray. The row count is the array size, and the context is kept for
     * inflating row layouts.
     */
    private class PaymentsAdapter extends RecyclerView.Adapter{

        JsonArray items;
        Context context;

        public PaymentsAdapter(Context context, JsonArray items){
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((PaymentViewHolder) holder).bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself,
            // while the parent still supplies layout params.
            View view = LayoutInflater.from(context).inflate(R.layout.item_payments, parent, false);
            return new PaymentViewHolder(view);
        }

        /**
         * Holds one payment row. The constructor looks up the amount, name, type and time views
         * plus the clickable chat_item_layout.
         */
        private class PaymentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView  receiver_tv,time_tv,amount_tv, transaction_type_tv;
            private Button feedback_btn, confirm_order_btn;
            private ImageView profile_iv, indicator_iv;
            private LinearLayout chat_item_layout, notes_layout;
            private RecyclerView time_table_rcv;
            private RelativeLayout day_layout;
            private TextView plate_and_spoon_tv,why_cancelled_tv,order_status_tv;

            private JsonObject jsonObject;
            private JSONObject orderJO;
            private int position, orderId;
            private String chatType, imageUrl;

            public PaymentViewHolder(View itemView) {
                super(itemView);
                amount_tv = itemView.findViewById(R.id.amount_tv);
                chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
                profile_iv = itemView.findViewById(R.id.profile_iv);
                receiver_tv = itemView.findViewById(R.id.receiver_tv);
                transaction_type_tv = itemView.findViewById(R.id.transaction_type_tv);
                time_tv = itemView.findViewById(R.id.time_tv);

                chat_item_layout.setOnClickListener(this);
            }

            public void bind(int position){
                // The JSON object is fetched again on each bind because RecyclerView reuses
                // holders for different positions.
                this.jsonObject = items.get(position).getAsJsonObject();
                amount_tv.setText("KES " + AppUtils.getJsonString("amount",jsonObject));
                receiver_tv.setText(AppUtils.getJsonString("fullName", jsonObject));

                // paymentType codes 1, 2, 3 and 6 map to the four labels below. getAsInt needs the
                // field to be present and numeric.
                switch (jsonObject.get("paymentType").getAsInt()){
                    case 1:
                        transaction_type_tv.setText("transaction type: DEPOSIT");
                        break;
                    case 2:
                        transaction_type_tv.setText("transaction type: LISTEN TO FULL SONG");
                        break;
                    case 3:
                        transaction_type_tv.setText("transaction type: BUY SONG");
                        break;
                    case 6:
                        transaction_type_tv.setText("transaction type: WITHDRAW");
                        break;
                }

                // createdAt must match "yyyy-MM-dd HH:mm:ss". DateUtils then builds a relative
                // string with seconds as the finest unit, switching to an absolute date after one
                // day. For a row created five minutes ago, the result reads like "5 minutes ago,
                // 10:15 AM".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date d = simpleDateFormat.parse(AppUtils.getJsonString("createdAt",jsonObject));
                    String result = DateUtils.getRelativeDateTimeString(context,
                            d.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString();
                    time_tv.setText(result);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){

                }
            }
        }
    }
}
