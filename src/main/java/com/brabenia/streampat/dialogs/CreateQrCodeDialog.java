/*
 * Shows a dialog where the user enters how many QR codes to generate for a collection, then posts
 * that count, the current user's id and the collection id to a server endpoint over a connection
 * opened with a bundled certificate. onCreate has to run before any click, because it binds the
 * views and registers this dialog as their click listener. The click handler and the two Volley
 * callbacks share the isSaving flag and the spinner and button visibility. The click sets them,
 * and both the success and error listeners restore them. If the server's success flag is 1, the
 * dialog shows a toast and dismisses itself; otherwise it shows the server's message.
 */
package com.brabenia.streampat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import com.github.ybq.android.spinkit.SpinKitView;
import com.brabenia.streampat.R;
import com.brabenia.streampat.TurnAppMusicApplication;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateQrCodeDialog extends Dialog implements View.OnClickListener {
    private Button cancel_btn,generate_qr_code_btn;
    private EditText no_of_codes_et;
    /**
     * True from the moment a request is queued until either Volley callback runs. It stops a
     * second request from starting while one is still in flight.
     */
    private boolean isSaving;
    private Context context;
    private Activity activity;
    private User session;
    private SpinKitView spin_kit;
    private String collectionId;
    public CreateQrCodeDialog(Context context, String collectionId) {
        super(context);
        // The cast means the dialog must be built with an Activity context; any other Context
        // throws ClassCastException here.
        activity = (Activity) context;
        this.collectionId = collectionId;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.generate_qr_code_btn:
                String no_of_codes = no_of_codes_et.getText().toString().trim();
                // Empty text maps to 0. Non-numeric text, or a number outside int range, makes
                // parseInt throw NumberFormatException. Only empty input and counts above 50 are
                // rejected below, so input such as "0" reaches the request branch.
                int no_of_codes_int = no_of_codes.isEmpty() ? 0 : Integer.parseInt(no_of_codes);

                if (no_of_codes.isEmpty()){
                    AppUtils.showErrorDialog("Error","Please enter the number of qr codes.",context);
                }
                else if (no_of_codes_int>50) {
                    AppUtils.showErrorDialog("Error","You can only generate 50 codes at a time.",context);
                }
                else
                {
                    // The button is hidden as soon as validation passes, so it cannot be tapped
                    // again until a callback makes it visible.
                    spin_kit.setVisibility(View.VISIBLE);
                    generate_qr_code_btn.setVisibility(View.INVISIBLE);
                    if (!isSaving){

                        spin_kit.setVisibility(View.VISIBLE);
                        isSaving=true;
                        // Opens the connection with the bundled certificate
                        HurlStack hurlStack = new HurlStack() {
                            @Override
                            protected HttpURLConnection createConnection(URL url) {
                                HttpsURLConnection urlConnection = null;
                                try {
                                    urlConnection = TlsConnections.openConnection("https://service.example/app_reloaded/create_album_qr.php", context, R.raw.infosylum_cert, false );
                                } catch (Exception e) {
                                }

                                return urlConnection;
                            }
                        };

                        // A form-encoded POST whose body comes from getParams below. The response
                        // listener expects a JSON object carrying "success" and "message".
                        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/app_reloaded/create_album_qr.php",
                                response -> {
                                    isSaving=false;
                                    spin_kit.setVisibility(View.GONE);
                                    generate_qr_code_btn.setVisibility(View.VISIBLE);

                                    try {
                                        JSONObject responseJson = new JSONObject(response);
                                        final String message = responseJson.getString("message");
                                        // Any success value other than 1 shows the server's
                                        // message and keeps the dialog open, so the user can
                                        // change the count and try again.
                                        if (responseJson.getInt("success") != 1) { AppUtils.showErrorDialog("Error", message, context); return; }
                                        AppUtils.showShortToast(context,"Generated successfully!");
                                        dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // If the response is not valid JSON or lacks either key,
                                        // the raw response text becomes the dialog body, next to
                                        // the exception details.
                                        AppUtils.showErrorDialog("Error1"+e.getMessage()+" "+e.getCause(),response,context);
                                        AppUtils.showShortToast(context,"something went wrong");
                                    }

                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        spin_kit.setVisibility(View.GONE);
                                        generate_qr_code_btn.setVisibility(View.VISIBLE);
                                        isSaving=false;
                                        AppUtils.showLongToast(context,"something went wrong");
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("userId", User.getCurrentUser().getObjectId());
                                params.put("collectionId", collectionId);
                                params.put("numberOfCodes", no_of_codes);

                                return params;
                            }
                        };
                        // Allows 40 seconds per attempt, with Volley's default retry count and
                        // backoff multiplier.
                        request.setRetryPolicy(new DefaultRetryPolicy(
                                40000,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Each accepted click builds a fresh request queue on the custom stack, so
                        // every request goes through the certificate-bound connection.
                        com.android.volley.toolbox.Volley.newRequestQueue(TurnAppMusicApplication.getAppContext(), hurlStack).add(request);

                    }
                }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_qr);

        no_of_codes_et = findViewById(R.id.no_of_codes_et);
        cancel_btn = findViewById(R.id.cancel_btn);
        spin_kit = findViewById(R.id.spin_kit);
        generate_qr_code_btn = findViewById(R.id.generate_qr_code_btn);
        cancel_btn.setOnClickListener(this);
        generate_qr_code_btn.setOnClickListener(this);
        session = User.getCurrentUserFor(context);
    }

}
