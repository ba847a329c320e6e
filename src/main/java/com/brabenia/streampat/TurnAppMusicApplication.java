package com.brabenia.streampat;

import android.app.Application;
import android.content.Context;

import c.k.a.a.a.c.c_2;
import c.k.a.b.d_2;
import c.k.a.b.e_2;
import c.k.a.b.j.g_2;

import com.evernote.android.job.JobManager;
import com.facebook.FacebookSdk;
import com.brabenia.streampat.d3.jobs.AppJobCreator;

public class TurnAppMusicApplication extends Application {

    private static Context context;

    public static Context getAppContext() {
        return TurnAppMusicApplication.context;
    }


    public static void initImageLoader(Context context) {
        e_2.b_2 config = new e_2.b_2(context);
        config.z(3);
        config.u();
        config.v(new c_2());
        config.w(50 * 1024 * 1024);
        config.y(g_2.LIFO);
        config.A();
        d_2.g().h(config.t());

    }

    private void initLibrary() {
        c.d.g_2.c(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        JobManager.create(this).c(new AppJobCreator());
        com.facebook.c0.g_2.a(this);
        FacebookSdk.z(this.getApplicationContext());
        FacebookSdk.B(true);
        FacebookSdk.c();
        c.g.b.a.c_2.b(this);
        TurnAppMusicApplication.context = this;
        initLibrary();
    }
}
