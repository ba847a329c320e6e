/*
 * Shows a collection the user reached through a QR code, with its name, price, owner and picture,
 * and lets the user claim it with the verify button. onCreate computes the price once and stores
 * it in amount: zero for free items, otherwise a fifth of the listed price. The click handler
 * compares amount against the user's balance, and the purchase request sends it to the server. A
 * claim starts two requests in the same click without waiting on each other: a database update
 * that marks the code as scanned, and a POST to the purchase endpoint over a connection opened
 * with a bundled certificate. If the purchase's success flag is 1, it sets a paid flag, notifies
 * the buyer and the artist, dismisses the dialog and opens MainActivity with pagerPosition set to
 * 2.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GetFreeAlbumDialog extends Dialog implements View.OnClickListener {
    private TextView title_tv,price_tv,username_tv,product_no_tv;
    private EditText message_et;
    private JsonParser parser = new JsonParser();
    private ImageView profile_iv;
    private Button verify_btn,generate_qr_code_btn;
    /**
     * Product data read by key, including "collectionId", "collectionName", "artistId",
     * "albumQRCodeId", "isFree", "price", "codeScanned", "profilePicture", "fullName" and
     * "itemNumber".
     */
    private JsonObject currentProduct;
    private final Context context;
    /**
     * Null until onCreate sets it, so the comparison in onClick depends on onCreate having run
     * first.
     */
    Double amount;
    private String productId;
    private boolean isSaving,canVerify;
    private TinyDB tinyDB;
    private SpinKitView verify_spin_kit;

    public GetFreeAlbumDialog(Context context, JsonObject jsonObject) {
        super(context);
        currentProduct = jsonObject;
        this.context = context;
    }

    /**
     * Sends the purchase and hides the given spinner when either callback runs. On success it
     * navigates away from this dialog.
     */
    private void submitPurchase(SpinKitView spinKitView) {

        // Opens the connection with the bundled certificate
        HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                HttpsURLConnection urlConnection = null;

                try {
                    urlConnection = TlsConnections.openConnection("https://service.example/app_reloaded/buy_album.php", context, R.raw.infosylum_cert, false );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return urlConnection;
            }
        };

        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/app_reloaded/buy_album.php",
                response -> {
                    spinKitView.setVisibility(View.GONE);

                    try {

                        // If the "success" key is missing or the response is not JSON, an
                        // exception is thrown. The catch below then shows the exception message
                        // with the raw response.
                        int success = AppUtils.parseJsonObject(response).getInt("success");
                        AppUtils.parseJsonObject(response).getString("message");

                        // Selects the buyer's row. The feedback and push helpers get this query to
                        // decide who receives the message.
                        final String userQuery = "SELECT * FROM Users WHERE userId = '" + User.getCurrentUser().getObjectId() + "'" ;

                        if (success==1){
                            // Stored in TinyDB so the paid state persists after this dialog is
                            // gone.
                            tinyDB.putBoolean("hasPaidForSomething",true);
                            AppUtils.postFeedbackRequest(userQuery , "You have successfully added " + AppUtils.getJsonString("collectionName",currentProduct) + " to your playlist",context,0, AppUtils.getJsonString("collectionId",currentProduct));
                            AppUtils.sendPushNotification(userQuery , "Purchase successful" , "You have successfully added " + AppUtils.getJsonString("collectionName",currentProduct) + " to your playlist",context,0, null);
                            AppUtils.refreshCurrentUser(context);

                            // Selects the artist's row from the product's "artistId", so the same
                            // helpers notify the owner of the collection.
                            final String artistQuery = "SELECT * FROM Users WHERE userId = '" + AppUtils.getJsonString("artistId",currentProduct) + "'" ;
                            AppUtils.postFeedbackRequest(artistQuery , "Someone has obtained your collection: " + AppUtils.getJsonString("collectionName",currentProduct) + " using a qr code",context,0, AppUtils.getJsonString("collectionId",currentProduct));
                            AppUtils.sendPushNotification(artistQuery,"New Purchase", "Someone has obtained your collection : " + AppUtils.getJsonString("collectionName",currentProduct) + " using a qr code",context, 0, null);

                            dismiss();
                            // pagerPosition is stored before MainActivity starts.
                            tinyDB.putInt("pagerPosition",2);
                            AppUtils.startActivity(context, MainActivity.class);
                        }else{
                            AppUtils.showErrorDialog("Error3",response,context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showErrorDialog(e.getMessage(),response,context);
                    }

                },
                error -> {
                    spinKitView.setVisibility(View.GONE);
                    AppUtils.showErrorDialog("An error occurred",error.toString(),context);

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userId", User.getCurrentUser().getObjectId());
                params.put("collectionId", AppUtils.getJsonString("collectionId",currentProduct));
                params.put("artistId", AppUtils.getJsonString("artistId",currentProduct));
                // Sends payment type 4 and amount as String.valueOf of the Double. For example, a
                // price of 100 gives an amount of 20.0, which is sent as "20.0".
                params.put("paymentType", String.valueOf(4));
                params.put("amount", String.valueOf(amount));
                return params;
            }
        };
        // Allows 40 seconds per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Each purchase builds a fresh request queue on the custom stack, using the dialog's
        // context.
        Volley.newRequestQueue(context, hurlStack).add(request);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.verify_btn:
                // The balance is stored as a string and parsed here; non-numeric text throws
                // NumberFormatException. An equal balance passes. For example, an amount of 20.0
                // with a balance of "20" goes ahead.
                if (amount<=Double.parseDouble(User.getCurrentUser().getString("balance"))){
                    verify_spin_kit.setVisibility(View.VISIBLE);
                    verify_btn.setVisibility(View.INVISIBLE);

                    // The ? placeholder is filled from the product's "albumQRCodeId", which is
                    // passed as the last argument to update.
                    String updateAlbumQrQuery = "AlbumQRCodes SET codeScanned = 1 WHERE albumQRCodeId = ?";

                    // Only restores the spinner and button and reports the result. Nothing else
                    // waits on this callback.
                    DatabaseRequests.update(context, updateAlbumQrQuery, (message, successCode) -> {
                        verify_spin_kit.setVisibility(View.GONE);
                        verify_btn.setVisibility(View.VISIBLE);
                        if (successCode==1){
                            AppUtils.showLongToast(context,"item Verified");
                        }else {
                            AppUtils.showErrorDialog("Error",message,context);

                        }
                    }, AppUtils.getJsonString("albumQRCodeId",currentProduct));

                    // Starts right away, alongside the update above. Both callbacks hide
                    // verify_spin_kit, so the spinner disappears when the first of them finishes.
                    submitPurchase(verify_spin_kit);

                }else {
                    AppUtils.showErrorDialog("Insufficient balance","kindly top up your account balance to continue this transaction",context);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_get_free_album);

        tinyDB = new TinyDB(context);
        title_tv = findViewById(R.id.title_tv);
        price_tv = findViewById(R.id.price_tv);
        profile_iv = findViewById(R.id.profile_iv);
        username_tv = findViewById(R.id.username_tv);
        product_no_tv = findViewById(R.id.product_no_tv);
        message_et = findViewById(R.id.message_et);
        verify_btn = findViewById(R.id.verify_btn);
        verify_spin_kit = findViewById(R.id.verify_spin_kit);

        verify_btn.setOnClickListener(this);
        // "isFree" must be present: Gson's get returns null for a missing key, and getAsInt would
        // then throw NullPointerException.
        if (currentProduct.get("isFree").getAsInt()==1){
            amount = 0.0;
        }
        else {
            // Non-free items cost a fifth of the listed price
            amount =  currentProduct.get("price").getAsDouble()*0.2;
        }

        title_tv.setText(AppUtils.getJsonString("collectionName",currentProduct));
        price_tv.setText("KES " + amount);
        product_no_tv.setText("item no: " + AppUtils.getJsonString("itemNumber",currentProduct));

        String profilePicUrl = AppUtils.getJsonString("profilePicture",currentProduct);

        // An empty picture URL is turned into null, so Picasso shows the contact_icon placeholder
        // instead of loading anything.
        Picasso.get().load(profilePicUrl.isEmpty() ? null : profilePicUrl).placeholder(R.drawable.contact_icon).into(profile_iv);
        username_tv.setText(AppUtils.getJsonString("fullName",currentProduct));

        // If the code was already scanned, the button is labelled as downloaded, disabled and
        // greyed out, so it cannot be claimed again.
        if (AppUtils.getJsonString("codeScanned",currentProduct).equalsIgnoreCase("1")){
            verify_btn.setText("Downloaded");
            verify_btn.setEnabled(false);
            verify_btn.setBackgroundColor(context.getResources().getColor(R.color.grey));

        }
    }

}
