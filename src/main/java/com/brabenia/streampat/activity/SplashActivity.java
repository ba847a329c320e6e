/*
 * Shows the app's version name over one of four randomly chosen backgrounds, then routes the user
 * onward. A first launch, detected by a TinyDB flag, goes straight to IntroActivity, and a user of
 * type 1 goes to AdminActivity. Everyone else reaches MainActivity after a one-second delay posted
 * to a Handler, and onDestroy removes that post so a destroyed splash cannot fire it.
 */
package com.brabenia.streampat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabenia.streampat.AdminActivity;
import com.brabenia.streampat.IntroActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;

import java.util.Random;

public class SplashActivity extends AppCompatActivity {

    private Context context;

    private TextView version_name_tv;

    private ImageView back_image;

    private TinyDB tinyDB;

    /**
     * Delay in milliseconds before launchMainRunnable runs; only the regular-user route waits for
     * it.
     */
    private static final long delayTime = 1000;
    Handler delayHandler = new Handler();
    /**
     * Runs on the main thread through delayHandler and relies on context, which onCreate assigns
     * before posting; it finishes the splash so Back does not return to it.
     */
    Runnable launchMainRunnable = new Runnable() {
        public void run() {
                //launch the main app activity after "delayTime" milliseconds
                startActivity(new Intent(context, MainActivity.class));
                overridePendingTransition(0, 0);
                SplashActivity.this.finish();
        }
    };

    /**
     * Starts toLaunch at once, with no delay, and finishes the splash; the first-launch route uses
     * it.
     */
    private void launchAndFinish(Class toLaunch) {
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, toLaunch));
        SplashActivity.this.finish();
    }

    /**
     * Below KitKat it returns without changes. From Lollipop on, the status bar is drawn in
     * colorPrimary and the navigation bar is made translucent; on KitKat only the status bar is
     * made translucent.
     */
    public static void setupStatusBar(final Activity activity, int color) {
        int version = Build.VERSION.SDK_INT;

        if (version < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (version >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimary));
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        int contentViewChildCount = contentView.getChildCount();

        // Index 0 holds the layout from setContentView, so only the child at index 1, if present,
        // is removed.
        if (contentViewChildCount > 1) {
            contentView.removeViewAt(1);
        }
        int statusBarHeightResourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (statusBarHeightResourceId != 0) {
            int statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarHeightResourceId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        back_image = findViewById(R.id.back_image);
        version_name_tv = findViewById(R.id.version_name_tv);
        // If the package lookup fails, the version text keeps its layout value and a toast appears
        // instead.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;

            version_name_tv.setText(version+"");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppUtils.showLongToast(SplashActivity.this, "null");
        }

        Random random = new Random();
        // nextInt(4) returns 0 to 3, so exactly one case always sets the background; for example,
        // 2 picks img3.
        switch (random.nextInt(4)) {
            case 0 :
                back_image.setImageResource(R.drawable.img1);
                break;
            case 1 :
                back_image.setImageResource(R.drawable.img2);
                break;
            case 2 :
                back_image.setImageResource(R.drawable.img3);
                break;
            case 3 :
                back_image.setImageResource(R.drawable.img4);
                break;
        }

        context = SplashActivity.this;
        tinyDB = new TinyDB(this);
        // The flag is written before launching, so the intro appears on the first start only.
        if(!tinyDB.getBoolean("hasAppBeenOpenedBefore")) {
            tinyDB.putBoolean("hasAppBeenOpenedBefore", true);
            launchAndFinish(IntroActivity.class); //launch the intro activity if this is the first time the app is opened
        }

        else if (User.getCurrentUser().getUserType() == 1){
            // User.getCurrentUser() is read only when the intro has already been seen; admins skip
            // the delay.
            AppUtils.startActivityClearTask(SplashActivity.this, AdminActivity.class);
        }

        else
            delayHandler.postDelayed(launchMainRunnable, delayTime); //launch the main app activity after "delayTime" milliseconds

        // Runs on every route, even after finish has been requested, because finish does not end
        // onCreate early.
        setupStatusBar(this, R.drawable.img3);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending launch so MainActivity does not start after the splash has been
        // destroyed, for example when the user leaves within the one second.
        delayHandler.removeCallbacks(launchMainRunnable);
        super.onDestroy();
    }
}
