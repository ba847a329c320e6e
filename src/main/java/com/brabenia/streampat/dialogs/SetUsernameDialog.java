/*
 * Collects a username and phone number. Save checks both fields, shows a field error on the first
 * empty one, and closes only when both are present. Callers read the public fields afterwards.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brabenia.streampat.R;

/** Asks a new user for a username and a phone number (international form, e.g. +254712345678); saved tells whether both were given. */
public class SetUsernameDialog extends Dialog implements View.OnClickListener {

    /**
     * True only when save passed both checks. Cancelling, or closing any other way, leaves it
     * false.
     */
    public boolean saved;
    public String username, phoneNumber;
    private EditText username_et, phone_number_et;

    public SetUsernameDialog(Context context) {
        super(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.save_btn:
                username = username_et.getText().toString().trim();
                // All whitespace is removed, so "12 34 56" becomes "123456". The number's format
                // is not checked here.
                phoneNumber = phone_number_et.getText().toString().replaceAll("\\s+", "");
                // The username is checked first, so with both fields empty only the username error
                // shows. The public fields still hold the rejected values.
                if (username.isEmpty()) {
                    username_et.setError("Enter a username");
                } else if (phoneNumber.isEmpty()) {
                    phone_number_et.setError("Enter your phone number");
                } else {
                    saved = true;
                    dismiss();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_username);
        username_et = findViewById(R.id.username_et);
        phone_number_et = findViewById(R.id.phone_number_et);
        Button save_btn = findViewById(R.id.save_btn);
        Button cancel_btn = findViewById(R.id.cancel_btn);
        save_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
    }
}
