/*
 * Shows a preparation screen in one of two modes chosen by a creation argument. In normal mode,
 * onCreate starts a background task that unpacks the current OBB file, stores its name (or "none")
 * in Preferences and resets the per-pose download flags in Realm. It then calls onNextNavigation
 * on the context when that is a WizardListener. In camera mode no unpacking happens: the message
 * and progress views are hidden and the logo pulses until pauseScaleAnimation is called.
 */
package com.welreno.tango.player.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreno.androidutils.files.FileUtilities;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.utilities.ObbUnpacker;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * This fragment should be shown when the app
 * will begin to unpack or extract assets that
 * aren't already extracted for the current version
 * of the app.
 */
public class PrepareHoloFragment extends HoloFragment {

    public static final String TAG = PrepareHoloFragment.class.getSimpleName();
    /**
     * Argument key written by newInstance and read in onCreate; without arguments isCameraMode
     * stays false and unpacking runs.
     */
    private static final String KEY_CAMERA_MODE = "is_camera_mode";

    // UI
    private TextView messageView;
    private ProgressBar progressView;
    private View logoView;

    // Animation
    private AnimatorSet scaleAnimation;

    // Params
    private boolean isCameraMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isCameraMode = getArguments().getBoolean(KEY_CAMERA_MODE);
        }
        // The task starts before the view is created and is not tied to the view lifecycle.
        if (!isCameraMode) {
            new ObbUnpackAsyncTask().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prepare_holo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logoView = view.findViewById(R.id.logo_view);
        messageView = view.findViewById(R.id.message_view);
        messageView.setVisibility(isCameraMode? View.GONE : View.VISIBLE);
        progressView = view.findViewById(R.id.progress_view);
        progressView.setVisibility(isCameraMode? View.GONE : View.VISIBLE);

        if (isCameraMode) {
            // Each axis grows from 1 to 1.15 over 1000 ms, then REVERSE plays it back, so one
            // pulse in and out takes 2000 ms and repeats without end.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoView, "scaleX", 1f, 1.15f).setDuration(1000);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setRepeatMode(ObjectAnimator.REVERSE);
            scaleX.setInterpolator(new FastOutSlowInInterpolator());

            ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoView, "scaleY", 1f, 1.15f).setDuration(1000);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setRepeatMode(ObjectAnimator.REVERSE);
            scaleY.setInterpolator(new FastOutSlowInInterpolator());

            scaleAnimation = new AnimatorSet();
            scaleAnimation.playTogether(scaleX, scaleY);
            scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
            scaleAnimation.start();

        }
    }

    private class ObbUnpackAsyncTask extends AsyncTask<Void, Float, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // A null unpacker skips waiting and records "none" as the unpacked version.
            FileUtilities.ZipFileUnpacker currentObb = ObbUnpacker.unpackCurrentObbFile();
            String poolVersion = "none";
            if (currentObb != null) {
                // Spins on the background thread until the unpacker reports loading, then until it
                // reports done, so the file name is read only after unpacking ends.
                while (!currentObb.isLoading())
                    ;
                while (!currentObb.isDone())
                    ;
                poolVersion = currentObb.getZipFile();
            }
            Preferences.getInstance().setLastUnpackedObb(poolVersion);
            Realm realm = Realm.getDefaultInstance();
            // Runs as one transaction, so every pose's flags are updated together.
            realm.executeTransaction(r -> {
                RealmResults<Pose> poses = r.where(Pose.class)
                        .findAll();

                for (Pose pose : poses) {
                    pose.setDownloadedSprite(false);
                    pose.setDownloadedThumbnail(false);
                    pose.setDownloadedSpritePreview(false);
                    if (pose.isDownloaded()) {
                        // Only poses already marked downloaded get their timestamp set, here to 1.
                        pose.setLastUseTimestamp(1L);
                    }
                }
            });
            // The Realm instance was opened on this background thread and is closed on that same
            // thread before returning.
            realm.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread; if the fragment is detached, getContext() returns null,
            // instanceof fails and no navigation happens.
            if (getContext() instanceof WizardListener) {
                WizardListener wizardListener = (WizardListener) getContext();
                wizardListener.onNextNavigation();
            }
        }
    }

    public void pauseScaleAnimation() {
        // Guards the normal mode, where no animation exists, and an animation that was never
        // started.
        if(scaleAnimation != null && scaleAnimation.isStarted()) {
            scaleAnimation.pause();
        }
    }

    public static PrepareHoloFragment newInstance(boolean isCameraMode) {
        PrepareHoloFragment prepareHoloFragment = new PrepareHoloFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_CAMERA_MODE, isCameraMode);
        prepareHoloFragment.setArguments(bundle);

        return prepareHoloFragment;
    }
}
