/*
 * Lazily builds one shared CameraHibernatorInterface. Its start and stop methods queue a
 * StartHibernation or StopHibernation message to the Unity object "HibernationManager" on a single
 * background thread. They then fire HIBERNATION_STATE_CHANGED with true or false on the caller's
 * thread.
 */
package com.welreno.tango.player;

import android.util.Log;

import com.welreno.tango.player.utilities.Event;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraHibernator {
    public static UnityPlayer unityPlayer;
    public static Event<Boolean> HIBERNATION_STATE_CHANGED = new Event<>();

    public interface CameraHibernatorInterface {
        public void startHibernation();
        public void stopHibernation();
    }

    static CameraHibernatorInterface sInstance;

    /**
     * With a single thread, messages reach Unity in the order they were queued, so a start
     * followed by a stop arrives as start, then stop.
     */
    private static Executor unityThread = Executors.newSingleThreadExecutor();

    public static CameraHibernatorInterface getInstance() {
        if(sInstance == null) {
            sInstance = new CameraHibernatorInterface() {
                @Override
                public void startHibernation() {
                    unityThread.execute(() -> {
                        UnityPlayer.UnitySendMessage("HibernationManager", "StartHibernation", "");
                    });
                    // The event fires right after the message is queued, so listeners can run
                    // before Unity has received StartHibernation.
                    HIBERNATION_STATE_CHANGED.invoke(true);
                    Log.e("HIBERNATION", "START HIBERNATION");
                }

                @Override
                public void stopHibernation() {
                    unityThread.execute(() -> {
                        UnityPlayer.UnitySendMessage("HibernationManager", "StopHibernation", "");
                    });
                    HIBERNATION_STATE_CHANGED.invoke(false);
                    Log.e("HIBERNATION", "STOP HIBERNATION");
                }
            };
        }
        return sInstance;
    }
}
