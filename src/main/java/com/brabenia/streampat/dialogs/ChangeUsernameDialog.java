/*
 * Lets the signed-in user choose a new username in two server round trips. A click on the confirm
 * button escapes the trimmed text and queries the Users table for that name. Only when the query
 * reports no match does it send an update for the current user's row. The progress bar takes the
 * button's place while a request is pending. It swaps back when a match is found or the update
 * answers, and a successful update refreshes the current user and closes the dialog.
 */
package com.brabenia.streampat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

public class ChangeUsernameDialog extends Dialog implements View.OnClickListener {

    private JsonParser parser = new JsonParser();
    private User currentUser;

    private EditText username_et;
    private Button cancel_btn;
    private Button change_password_btn;
    private ProgressBar progress;

    private Activity activity;
    private Context context;

    public ChangeUsernameDialog(Context context) {
        super(context);
        // The cast means the dialog must be built from an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;

            case R.id.change_password_btn:
                // The name is trimmed and then escaped once. The escaped value is copied into
                // finalUsername because the nested update callback can only capture effectively
                // final locals.
                String username = username_et.getText().toString().trim();
                username = SqlEscaper.escape(username);
                progress.setVisibility(View.VISIBLE);
                change_password_btn.setVisibility(View.INVISIBLE);
               String finalUsername = username;
                DatabaseRequests.query(context, "SELECT * FROM Users WHERE username = '" + username + "'", new ResultCallback() {
                    @Override
                    public void onResult(String response, int code) {
                        //check if user exists

                        try {
                            // A response that is not a JSON object, or that lacks "error", throws.
                            // The catch below then shows the exception message with the raw
                            // response.
                            JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                            int error = jsonObject.get("error").getAsInt();
                            if (error == 0) { //found duplicate
                                progress.setVisibility(View.INVISIBLE);
                                change_password_btn.setVisibility(View.VISIBLE);
                                AppUtils.showErrorDialog("Sorry", "That username is already taken", context);
                            } else if (error == 1) {
                                // Reached only when the lookup found no row with this name. The
                                // update matches the row whose userId equals the current user's
                                // escaped object id.
                                DatabaseRequests.update(context, "Users SET username  = '" + finalUsername + "' WHERE userId = '" + SqlEscaper.escape(User.getCurrentUser().getObjectId()) + "'", new ResultCallback() {
                                    @Override
                                    public void onResult(String response, int code) {
                                        progress.setVisibility(View.INVISIBLE);
                                        change_password_btn.setVisibility(View.VISIBLE);

                                        // A code of 1 from the update is the only success case.
                                        // Any other code shows the raw response as the error text.
                                        if (code == 1) {
                                            AppUtils.showLongToast(context, "Username changed successfully");
                                            AppUtils.refreshCurrentUser(context);
                                            dismiss();
                                        } else {
                                            AppUtils.showErrorDialog("Err", response, context);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            AppUtils.showErrorDialog(e.getMessage(), response, context);
                        }
                    }

                });

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_username);

        // The views can only be looked up after setContentView. onClick reads these fields, and it
        // can only run once the listeners below are attached.
        username_et = findViewById(R.id.username_et);
        cancel_btn = findViewById(R.id.cancel_btn);
        change_password_btn = findViewById(R.id.change_password_btn);
        progress = findViewById(R.id.progress);

        cancel_btn.setOnClickListener(this);
        change_password_btn.setOnClickListener(this);

        currentUser = User.getCurrentUserFor(context);

    }
}
