/*
 * Sets up process-wide services when the app starts: crash reporting, the file downloader,
 * Mixpanel, the Realm database, preferences, Firebase, notification registration, the Glide memory
 * setting and Dagger injection. The only ongoing state is the Realm configuration, the Dagger
 * activity injector and a listener that turns each HologramManager state update into a local
 * "ACTION_HOLO_CHANGED" broadcast. Dagger injects the application first, and only then are the
 * lifecycle callbacks registered that inject each qualifying activity and each Injectable fragment
 * as it is created.
 */
package com.welreno.holo.context;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.crashlytics.android.Crashlytics;
import com.welreno.holo.di.DaggerAppComponent;
import com.welreno.holo.di.Injectable;
import com.welreno.tango.player.analytics.AnalyticsManager;
import com.welreno.tango.player.model.HoloRealmMigration;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.notifications.NotificationManager;
import com.welreno.tango.player.notifications.gcm.GcmRegistrationService;
import com.welreno.tango.player.unity.HologramManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.ApiHost;
import com.google.firebase.FirebaseApp;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;
import com.liulishuo.filedownloader.stream.FileDownloadBufferedOutputStream;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;
import dagger.android.support.AndroidSupportInjection;
import dagger.android.support.HasSupportFragmentInjector;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import javax.inject.Inject;

public class HoloApplication extends Application implements HasActivityInjector {
    protected static boolean mIsTango = false;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Broadcasts a holo state change locally.
    private Action<Void> holoChangeBroadcaster = new HoloChangeBroadcaster();

    // Realm config
    private RealmConfiguration config;

    /**
     * Filled by the DaggerAppComponent inject call in onCreate and stays null until then;
     * activityInjector hands it to AndroidInjection.inject.
     */
    @Inject
    DispatchingAndroidInjector<Activity> dispatchingAndroidInjector;

    @Override
    public void onCreate() {
        // Crashlytics
        Fabric.with(this, new Crashlytics());

        // Stores the absolute files-directory path in Paths before the downloader or Realm is set
        // up.
        Paths.setInternalStorage(getFilesDir().getAbsolutePath());
        // The buffered output stream creator makes downloaded bytes pass through a buffer before
        // they reach the file.
        FileDownloader.init(getApplicationContext(),
                new DownloadMgrInitialParams.InitCustomMaker()
                        .outputStreamCreator(new FileDownloadBufferedOutputStream.Creator()));
        FileDownloader.disableAvoidDropFrame();

        // Mixpanel's endpoints follow the holo.api.url setting, as the app's own hosts do.
        ApiHost.pointAt(MPConfig.getInstance(this));
        // Initialize the Mixpanel library.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        // The "notifications" people property holds "allowed" or "denied", and the flush on the
        // next line sends it right away.
        mixpanel.getPeople().set("notifications", NotificationManager.areNotificationsEnabled(this) ? "allowed" : "denied");
        mixpanel.flush();

        // Realm gets its default configuration here, before any later step or any activity can
        // open Realm.getDefaultInstance.
        initRealm();

        Preferences.initialize(getApplicationContext());

        FirebaseApp.initializeApp(getApplicationContext());

        // Runs after FirebaseApp.initializeApp on the line above.
        NotificationManager.sendDeviceNotificationToken();

        // Cache as much as possible and use more ram if available
        Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.HIGH);

        // Register for Google Cloud Messaging
        Intent intent = new Intent(this, GcmRegistrationService.class);
        // The registration service is started on every process launch, not only on the first one.
        startService(intent);

        // Every hologram state update now sends a local broadcast, until onTerminate deregisters
        // the same instance.
        HologramManager.HOLOGRAM_STATE_UPDATED.register(holoChangeBroadcaster);

        AnalyticsManager.create(this);

        // Dagger: inject this application, then each activity and Injectable fragment as it is created.
        DaggerAppComponent.builder().application(this).build().inject(this);
        // Registered after injection, so the dispatching injector is already set when the first
        // activity's onActivityCreated calls AndroidInjection.inject.
        registerActivityLifecycleCallbacks(new ActivityInjector());

        super.onCreate();
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        // Dagger's AndroidInjection finds the per-activity injector through this method, so it
        // returns null if an activity is injected before onCreate has injected the application.
        return dispatchingAndroidInjector;
    }

    @Override
    public void onTerminate() {
        // Flush the Mixpanel people updates (if any) on application exit.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        mixpanel.flush();
        // De-register action
        HologramManager.HOLOGRAM_STATE_UPDATED.deregister(holoChangeBroadcaster);

        super.onTerminate();
    }

    /**
     * Reads the static flag, which starts as false.
     */
    public static boolean isTango() {
        return mIsTango;
    }

    private void initRealm() {
        // Realm.init must run before any RealmConfiguration is built or any instance is opened.
        Realm.init(getApplicationContext());
        // When no database file exists yet, Realm copies the preloaded.realm asset; an existing
        // file with an older schema is upgraded to version 7 through HoloRealmMigration.
        config = new RealmConfiguration.Builder()
                .assetFile("preloaded.realm")
                .schemaVersion(7)
                .migration(new HoloRealmMigration())
                .build();
        Realm.setDefaultConfiguration(config);

        // Reset any poses still marked as downloading internally.
        Realm realm = Realm.getDefaultInstance();
        // The transaction runs on a Realm background thread, so onCreate does not wait for the
        // pose reset.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Matches every Pose whose downloadingInternal is true at startup; the loop sets
                // each one back to false.
                RealmResults<Pose> results = realm.where(Pose.class)
                        .equalTo("downloadingInternal", true)
                        .findAll();

                for (Pose pose : results) {
                    pose.setDownloadingInternal(false);
                }
            }
        });
        realm.close();
    }

    /**
     * Returns null if it is called before initRealm has run.
     */
    public RealmConfiguration getRealmConfig() {
        return this.config;
    }

    private class HoloChangeBroadcaster implements Action<Void> {
        @Override
        public void invoke(Void aVoid) {
            Intent intent = new Intent("ACTION_HOLO_CHANGED");
            // The intent has an action and no extras, and it reaches only receivers registered
            // with LocalBroadcastManager in this process.
            LocalBroadcastManager.getInstance(HoloApplication.this).sendBroadcast(intent);
        }
    }

    /**
     * onActivityCreated runs inside Activity.onCreate (the activity's super.onCreate call), so the
     * activity's fields are injected before the rest of its onCreate body runs, and the fragment
     * callbacks are registered before its fragments are restored or created.
     */
    private static class ActivityInjector implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only activities that implement HasSupportFragmentInjector or Injectable are
            // injected; Dagger would need an injector binding for any other activity passed to
            // AndroidInjection.inject.
            if (activity instanceof HasSupportFragmentInjector || activity instanceof Injectable) {
                AndroidInjection.inject(activity);
            }
            // The true argument makes the callbacks recursive, so child fragments nested in other
            // fragments are injected as well.
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                                if (f instanceof Injectable) {
                                    // AndroidSupportInjection looks for the injector on the parent
                                    // fragments, then the activity, then the application.
                                    AndroidSupportInjection.inject(f);
                                }
                            }
                        }, true);
            }
        }

        /**
         * The remaining lifecycle callbacks do nothing, since injection only happens at creation.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
