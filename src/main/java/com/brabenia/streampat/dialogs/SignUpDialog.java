/*
 * An AppCompatActivity that signs a user in with a Google account and, for a new account, collects
 * a username and phone number before creating the user on the server. After Google sign-in
 * returns, the account's email is looked up in Users. A match is saved to preferences and
 * MainActivity opens. With no match, SetUsernameDialog is shown; its saved values go through
 * checkUserExists and, if neither the username nor the phone number is taken, through
 * submitSignUp. saveUserAndOpenMain serves both paths and also sends the Firebase messaging token
 * through updateFirebaseToken. The account is an instance field; the entered phone number and
 * username are static fields, and all three carry state between these asynchronous steps.
 */
package com.brabenia.streampat.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.SqlEscaper;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.messaging.PhoneNumberValidator;
import com.brabenia.streampat.utils.gcm.MyFirebaseMessagingService;

public class SignUpDialog extends AppCompatActivity implements View.OnClickListener {

    /**
     * These request codes are matched in onActivityResult. RC_SIGN_IN routes the Google result;
     * REQUEST_CODE_VERIFY_PHONE with RESULT_OK goes straight to submitSignUp.
     */
    private static final int RC_SIGN_IN = 1001;
    private static final int REQUEST_CODE_VERIFY_PHONE = 1200;
    private static Spinner country_codes_spinner;
    private GoogleSignInAccount account;
    SignInButton signInButton;
    private static JsonParser parser = new JsonParser();

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Because these are static, the values outlive this activity instance. The dismiss listener in
     * promptPhoneNumber sets them, and submitSignUp reads them.
     */
    private static String enteredPhoneNumber;
    private static String username;

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; the catch then
     * re-enables the button and shows the status code. With an account, the email lookup decides
     * the path. An error of 0 means an existing row and opens MainActivity; an error of 1 means no
     * row and starts the username and phone prompt.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            account = completedTask.getResult(ApiException.class);

            if (account != null) {
                spin_kit.setVisibility(View.VISIBLE);
                DatabaseRequests.query(this, "SELECT * FROM Users WHERE email = '" + SqlEscaper.escape(account.getEmail()) + "'", (response, code) -> {
                    spin_kit.setVisibility(View.GONE);
                    signInButton.setClickable(true);
                    try {
                        JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                        int error = jsonObject.get("error").getAsInt();
                        if (error == 0) {
                            saveUserAndOpenMain(response, SignUpDialog.this, false);
                        } else if (error == 1) {
                            promptPhoneNumber(SignUpDialog.this);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        AppUtils.showErrorDialog(e.toString(), response, SignUpDialog.this);
                    }
                });
            }
        } catch (ApiException e) {
            signInButton.setClickable(true);
            Log.w("NORTHWIND", "signInResult:failed code=" + e.getStatusCode());
            AppUtils.showErrorDialog("error", "signInResult:failed code=" + e.getStatusCode(), SignUpDialog.this);
        }
    }

    /**
     * The context must be an Activity, both for the listener scope and for finish(). The user
     * parsed from the response is saved under "currentUser" before navigation starts. Since the
     * token listener is bound to the activity, the Tasks API drops it if that activity stops
     * before the token arrives.
     */
    public static void saveUserAndOpenMain(String response, final Context context, boolean newUser) {
        User currentUser = new User();
        currentUser.loadFromJson(response);
        FileStorage.saveToPreferences(context, "currentUser", currentUser);

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((Activity) context, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                MyFirebaseMessagingService.updateFirebaseToken(instanceIdResult.getToken(), context);
            }
        });

        // A new user gets an explicit intent carrying the "fromNewUserSignUp" extra. NEW_TASK
        // together with CLEAR_TASK empties the task, so back from MainActivity does not return to
        // sign-up. A returning user goes through AppUtils.startActivityClearTask instead.
        if (newUser) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromNewUserSignUp", true);
            context.startActivity(intent);
            ((Activity) context).finish();
        } else {
            AppUtils.startActivityClearTask(context, MainActivity.class);
        }
    }

    private void startGoogleSignIn() {

        // The account comes back through onActivityResult under RC_SIGN_IN.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    private static SpinKitView spin_kit;

    /**
     * Requires account, username and enteredPhoneNumber to be set by the earlier steps. A progress
     * dialog that cannot be cancelled blocks the screen until signUp answers.
     */
    private void submitSignUp() {
        ProgressDialog progressDialog = new ProgressDialog(SignUpDialog.this);
        progressDialog.setMessage("Signing up...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        User currentUser = new User();
        currentUser.setUsername(username);

        String profilePic = "";
        // With no Google photo, the profile picture is stored as an empty string rather than left
        // unset.
        if (account.getPhotoUrl() != null) {
            profilePic = "" + account.getPhotoUrl().toString();
            currentUser.setProfilePicture(profilePic);
        } else {
            currentUser.setProfilePicture("");
        }

        currentUser.putValue("fullName", account.getDisplayName());

        currentUser.putValue("email", account.getEmail());

        currentUser.putValue("phoneNumber", enteredPhoneNumber);

        currentUser.putValue("username", username);

        currentUser.putValue("bio", "Welcome to my Soundwave Hub profile");

        // A code of 1 means the account was created. The user is loaded and saved here, and
        // saveUserAndOpenMain then parses and saves the same response again with newUser set to
        // true. Any other code shows the response's "message" field.
        currentUser.signUp(SignUpDialog.this, (response, code) -> {
            progressDialog.dismiss();
            if (code == 1) {
                currentUser.loadFromJson(response);
                FileStorage.saveToPreferences(SignUpDialog.this, "currentUser", currentUser);
                saveUserAndOpenMain(response, SignUpDialog.this, true);
            } else {
                AppUtils.showLongToast(this, "Sign up error");
                AppUtils.showErrorDialog("Sign up error", AppUtils.parseJsonObject(response).optString("message"), this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // Every result under RC_SIGN_IN is passed on, including a cancelled one, because
            // getSignedInAccountFromIntent reports failure through the task. handleSignInResult
            // then catches that failure as ApiException.
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == REQUEST_CODE_VERIFY_PHONE && resultCode == Activity.RESULT_OK) {
            data.getStringExtra("result");
            submitSignUp();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                // The button is disabled to block repeat launches. It becomes clickable again when
                // sign-in fails or when the email lookup responds.
                signInButton.setClickable(false);
                startGoogleSignIn();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sign_up);

        // requestEmail is needed because the email is the lookup key in Users and is also stored
        // on the new user.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        findViewById(R.id.sign_in_button).setOnClickListener(this);

        spin_kit = findViewById(R.id.spin_kit);
        country_codes_spinner = findViewById(R.id.country_codes_spinner);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleSignIn.getLastSignedInAccount(this);
    }

    /**
     * Only a phone number exactly 13 characters long passes, for example a plus sign followed by
     * 12 digits. Any other length shows an error titled with the number and returns false without
     * querying. A true result only means the query was sent. LIMIT 1 returns one row matching
     * either the username or the phone number. No match calls submitSignUp.
     */
    protected boolean checkUserExists(Context context, String phoneNumber, String username, SpinKitView spin_kit) {
        PhoneNumberValidator phoneNumberValidator = new PhoneNumberValidator(phoneNumber);
        //validating phone number
        if ((phoneNumber.length() == 13)) {
            phoneNumberValidator.formatInternational();
            spin_kit.setVisibility(View.VISIBLE);
            DatabaseRequests.query(context, "SELECT username, phoneNumber, email" + " FROM Users where username = '" + SqlEscaper.escape(username) + "' OR phoneNumber = '" + SqlEscaper.escape(phoneNumber) + "' LIMIT 1", (response, code) -> {
                spin_kit.setVisibility(View.GONE);
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    int error = jsonObject.get("error").getAsInt();
                    if (error == 0) {
                        // On a conflict, the prompt is reopened before the error is shown so the
                        // user can correct the values. The error names the username when the row's
                        // username equals the entered one, and the phone number otherwise.
                        JsonObject existingUser = jsonObject.get("object").getAsJsonArray().get(0).getAsJsonObject();
                        promptPhoneNumber(context);
                        if (AppUtils.getJsonString("username", existingUser).equals(username)) {
                            AppUtils.showErrorDialog("Sorry", "that username is already in use", context);
                        } else {
                            AppUtils.showErrorDialog("Sorry", "that phone number is already in use", context);
                        }
                    } else if (error == 1) {
                        submitSignUp();
                    }
                } catch (JsonSyntaxException e) {

                }
            });
            return true;
        } else {
            AppUtils.showErrorDialog(phoneNumber, "Number seems incorrect, please check and try again", context);
            return false;
        }
    }

    /**
     * The dismiss listener reads SetUsernameDialog's saved, phoneNumber and username fields.
     * Dismissing without saving ends the flow with no request; saving stores the values in the
     * static fields and runs checkUserExists with the shared spinner.
     */
    public void promptPhoneNumber(Context context) {
        SetUsernameDialog setUsernameDialog = new SetUsernameDialog(context);
        setUsernameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUsernameDialog.setOnDismissListener(dialogInterface -> {
            if (setUsernameDialog.saved) {
                enteredPhoneNumber = setUsernameDialog.phoneNumber;
                username = setUsernameDialog.username;
                checkUserExists(context, enteredPhoneNumber, username, spin_kit);
            }
        });
        setUsernameDialog.show();
    }
}
