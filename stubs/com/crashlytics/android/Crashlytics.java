// Stands in for com.crashlytics.android.Crashlytics (crash reporting kit). Nothing is uploaded: logged
// exceptions are kept in a list a run or a test can read, once the kit is started by Fabric.with.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private final List<Throwable> loggedExceptions = new ArrayList<>();

    public Crashlytics() {
    }

    /** Records a non-fatal exception; without a started kit it is dropped with a warning. */
    public static void logException(Throwable throwable) {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            Log.w(TAG, "Crashlytics must be started with Fabric.with before logException", throwable);
            return;
        }
        if (throwable == null) {
            Log.w(TAG, "Crashlytics is ignoring a request to log a null exception.");
            return;
        }
        synchronized (crashlytics.loggedExceptions) {
            crashlytics.loggedExceptions.add(throwable);
        }
    }

    /** The exceptions logged to the started kit so far, oldest first (a copy; empty if not started). */
    public static List<Throwable> getLoggedExceptions() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            return Collections.emptyList();
        }
        synchronized (crashlytics.loggedExceptions) {
            return Collections.unmodifiableList(new ArrayList<>(crashlytics.loggedExceptions));
        }
    }

    /** Forgets the exceptions logged so far. */
    public static void clearLoggedExceptions() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics != null) {
            synchronized (crashlytics.loggedExceptions) {
                crashlytics.loggedExceptions.clear();
            }
        }
    }
}
