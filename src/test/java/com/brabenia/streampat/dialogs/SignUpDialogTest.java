/*
 * Walks a guest from MainActivity's upload button through SignUpDialog, a Google sign-in result
 * and SetUsernameDialog, then signs out through ProfileActivity. The username is tried first with
 * a name already in Users, which must bring up an alert and a fresh prompt, and then with a free
 * name. The test checks the Users row and the current user after each stage. fill types into the
 * latest dialog and returns it, so later waits can tell a new dialog from this one.
 */
package com.brabenia.streampat.dialogs;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** J14: a guest signs up through the sign-in stand-in and sign_up.php (a taken username first), then signs out from the profile. */
@RunWith(RobolectricTestRunner.class)
public class SignUpDialogTest {
    private final String tag = "t" + System.nanoTime();

    /**
     * Fills whichever dialog was shown last, so it must be called only after the username prompt
     * is showing.
     */
    private static Dialog fill(String username, String phone) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.username_et)).setText(username);
        ((EditText) prompt.findViewById(R.id.phone_number_et)).setText(phone);
        prompt.findViewById(R.id.save_btn).performClick();
        return prompt;
    }

    @Test
    public void aGuestSignsUpWithAFreeUsernameAndSignsOut() {
        // Picasso gets its Context from this provider, which Robolectric does not start by itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Clearing the saved user makes MainActivity open as a guest.
        FileStorage.saveToPreferences(RuntimeEnvironment.getApplication(), "currentUser", null);
        // This row makes the tag a taken username for the first attempt.
        sql("INSERT INTO Users (username) VALUES ('" + tag + "')");
        // "+2547" is followed by eight digits from nanoTime, zero-padded. For example, a nanoTime
        // ending in 00012345 gives +254700012345.
        String phone = "+2547" + String.format("%08d", System.nanoTime() % 100_000_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick(); // a guest's upload asks to sign in first
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUpDialog.class.getName(), next.getComponent().getClassName());
        // The sign-up screen is built from the very intent MainActivity started, with its extras.
        SignUpDialog signUp = Robolectric.buildActivity(SignUpDialog.class, next).setup().get();

        signUp.findViewById(R.id.sign_in_button).performClick();
        // The Google sign-in launch is taken from the for-result queue.
        Intent google = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // The same launch is also recorded as a started activity. Dropping it lets the later read
        // find the activity opened after sign-up.
        shadowOf(signUp).getNextStartedActivity();
        // Returns an account whose email, name and picture the test controls, under the extra key
        // "googleSignInAccount".
        shadowOf(signUp).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                new GoogleSignInAccount(tag + "@mail.example", "Ann " + tag, Uri.parse("https://pics.example/" + tag + ".jpg"))));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SetUsernameDialog);
        Dialog first = fill(tag, phone); // taken
        // The taken name must bring up a new dialog and an alert.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("that username is already in use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the alert, a fresh SetUsernameDialog other than the first must be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SetUsernameDialog && d != first && d.isShowing()));
        // The retry uses the free name, the tag plus "n", with the same phone number.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SetUsernameDialog && d != first).findFirst().ifPresent(d -> {
            ((EditText) d.findViewById(R.id.username_et)).setText(tag + "n");
            ((EditText) d.findViewById(R.id.phone_number_et)).setText(phone);
            d.findViewById(R.id.save_btn).performClick();
        });
        // The current user gets an objectId only once sign-up has completed.
        waitFor(() -> User.getCurrentUser().getObjectId() != null);
        String row = rows("SELECT userId, fullName, email, phoneNumber FROM Users WHERE username = '" + tag + "n'").toString();
        // The stored row must carry the account's name and email and the typed phone number.
        assertTrue(row, row.contains("\"fullName\":\"Ann " + tag + "\"") && row.contains(tag + "@mail.example") && row.contains(phone));
        assertEquals(tag + "n", User.getCurrentUser().getUsername());
        Intent opened = shadowOf(signUp).getNextStartedActivity();
        // After sign-up, MainActivity is opened with fromNewUserSignUp set to true.
        assertTrue(opened.getBooleanExtra("fromNewUserSignUp", false) && opened.getComponent().getClassName().equals(MainActivity.class.getName()));

        // A known token is set so the sign-out below can be seen to clear it.
        sql("UPDATE Users SET firebaseToken = 'tok" + tag + "' WHERE username = '" + tag + "n'");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The logout item is passed straight to onOptionsItemSelected. The confirmation dialog it
        // shows is then accepted.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(User.getCurrentUser().getObjectId());
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Signing out must also empty this user's firebaseToken on the server.
        waitFor(() -> rows("SELECT userId FROM Users WHERE username = '" + tag + "n' AND firebaseToken = ''").size() == 1);
    }
}
