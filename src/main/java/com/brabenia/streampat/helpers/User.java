/*
 * Represents a row of the Users table and also the locally stored current user. The current user
 * is read back from TinyDB under currentUser, and loadFromJson fills the typed fields from a
 * server response. Most setters record their value twice: in a typed field and in the inherited
 * fields map that signUp hands to SignUpTask.
 */
package com.brabenia.streampat.helpers;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.TurnAppMusicApplication;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.d3.remote.SignUpTask;

public class User extends RemoteObject{
    private String bio;
    private String email;
    private String firebaseToken;
    private String password;
    private String phoneNumber;
    private String profilePicture;
    private String profilePictureTiny;
    private String username;
    private int userType;
    private String seenPostsToday;
    private String institutionId;
    private String institutionName;
    private int profileViewsToday;
    private JsonParser parser = new JsonParser();

    public User() {
        super("Users");
    }

    /**
     * Any exception while reading the stored user yields an empty User with no objectId instead of
     * propagating.
     */
    public static User getCurrentUser() {
        TinyDB tinyDB = new TinyDB(TurnAppMusicApplication.getAppContext());
        try {
            return (User) tinyDB.getObject("currentUser", User.class);
        } catch (NullPointerException e) {
            return new User();
        } catch (NumberFormatException e) {
            return new User();
        } catch (Exception e) {
            return new User();
        }
    }

    /**
     * Reads through the application context, not the one passed in. It falls back to an empty User
     * only on NullPointerException, so other exceptions propagate.
     */
    public static User getCurrentUserFor(Context context) {
        TinyDB tinyDB = new TinyDB(TurnAppMusicApplication.getAppContext());
        try {
            return (User) tinyDB.getObject("currentUser", User.class);
        } catch (NullPointerException e) {
            return new User();
        }
    }

    private void fillFromJson(JsonObject row) {
        setObjectId(AppUtils.getJsonString("userId", row));
        setUsername(AppUtils.getJsonString("username", row));
        setPhoneNumber(AppUtils.getJsonString("phoneNumber", row));
        setProfilePicture(AppUtils.getJsonString("profilePicture", row));
        setEmail(AppUtils.getJsonString("email", row));
        setBio(AppUtils.getJsonString("bio", row));
        // A row without userType makes get return null, and this line then throws out through
        // loadFromJson.
        setUserType(row.get("userType").getAsInt());
    }

    @Override
    public void loadFromJson(String json) {
        // The superclass call runs first and sets objectId from id; fillFromJson then overwrites
        // it with userId, so userId wins.
        super.loadFromJson(json);
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        fillFromJson(jsonObject.getAsJsonArray("object").get(0).getAsJsonObject());
    }

    public String getBio() {
        return bio;
    }

    public String getEmail() {
        return email;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getUserType() {
        return userType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A later put with the same key replaces the earlier value, so each key holds its latest
     * setting.
     */
    public void putValue(String key, String value) {
        fields.put(key, value);
    }

    public void setBio(String bio) {
        putValue("bio", bio);
        this.bio = bio;
    }

    public void setEmail(String email) {
        putValue("email", email);
        this.email = email;
    }

    public void setFirebaseToken(String firebaseToken) {
        putValue("firebaseToken", firebaseToken);
        this.firebaseToken = firebaseToken;
    }

    public void setPassword(String password) {
        putValue("password", password);
        this.password = password;
    }

    public void setPhoneNumber(String phoneNumber) {
        putValue("phoneNumber", phoneNumber);
        this.phoneNumber = phoneNumber;
    }

    public void setProfilePicture(String profilePicture) {
        putValue("profilePicture", profilePicture);
        this.profilePicture = profilePicture;
    }

    /**
     * Unlike the other setters, this one does not call putValue, so the user type is not among the
     * values signUp passes on.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setUsername(String username) {
        putValue("username", username);
        this.username = username;
    }

    /**
     * Hands SignUpTask only the values the setters put into fields, so a field that was never set
     * is not included.
     */
    public void signUp(Context context, ResultCallback callback) {
        new SignUpTask(context, callback, fields).execute("https://soundwave.example/app_reloaded/sign_up.php");
    }
}
