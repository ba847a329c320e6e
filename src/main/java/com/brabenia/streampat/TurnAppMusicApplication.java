/*
 * Runs process-wide setup once when the application starts. onCreate configures the shared image
 * loader and registers the job creator. It then starts the Facebook SDK and the contacts library,
 * stores the application instance for static lookup, and initialises the downloader.
 */
package com.brabenia.streampat;

import android.app.Application;
import android.content.Context;

import com.downloader.PRDownloader;
import com.github.tamir7.contacts.Contacts;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.evernote.android.job.JobManager;
import com.facebook.FacebookSdk;
import com.brabenia.streampat.d3.jobs.AppJobCreator;

public class TurnAppMusicApplication extends Application {

    /**
     * Assigned late in onCreate, so getAppContext returns null if called before the application's
     * onCreate reaches that line.
     */
    private static Context context;

    public static Context getAppContext() {
        return TurnAppMusicApplication.context;
    }


    /**
     * Must run before any ImageLoader.getInstance() use, such as the song previews adapter; the
     * disk cache is capped at 50 * 1024 * 1024 bytes, cache files are named by MD5 of the URI, and
     * LIFO loads the most recently requested images first.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());

    }

    private void initLibrary() {
        PRDownloader.initialize(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
        JobManager.create(this).addJobCreator(new AppJobCreator());
        com.facebook.appevents.AppEventsLogger.activateApp(this);
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        Contacts.initialize(this);
        TurnAppMusicApplication.context = this;
        initLibrary();
    }
}
