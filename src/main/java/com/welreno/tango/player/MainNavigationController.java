package com.welreno.tango.player;

import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.tango.player.ar.fragments.CaptureFragment;
import com.welreno.tango.player.ar.fragments.SecondaryControlsFragment;
import com.welreno.tango.player.fragments.CriticalPermissionFragment;
import com.welreno.tango.player.fragments.PrepareHoloFragment;
import com.welreno.tango.player.fragments.WelcomeFragment;
import com.welreno.tango.player.gallery.GalleryListFragment;
import com.welreno.tango.player.settings.SettingsFragment;

import java.util.List;

import javax.inject.Inject;

/**
 * Adds and removes MainActivity's fragments, all in the activity's support FragmentManager.
 * <ul>
 * <li>The AR screen's fixed parts (capture button, hologram controls, store) each go into their own
 * container.</li>
 * <li>The onboarding steps and the camera splash replace whatever is in the overlay frame, without
 * a back stack entry, so back never returns to an earlier step.</li>
 * <li>The gallery and the settings are added on top of the overlay frame with a back stack entry,
 * so back (MainActivity.onKeyDown ends in onBackPressed, which pops the support back stack) closes
 * them; screens opened from there replace the overlay frame with their own entries.</li>
 * </ul>
 * Transactions allow state loss: several steps are driven by callbacks (an AsyncTask end, Unity)
 * that may come after the activity saved its state.
 */
public class MainNavigationController {

    private final MainActivity activity;

    @Inject
    public MainNavigationController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Removes every fragment that sits in the container; an empty container is left as it is.
     * Transactions committed before are carried out first, so a fragment just added (the camera
     * splash that Unity shows and hides again) is removed too. A call from another thread (Unity)
     * is moved to the UI thread, behind the transactions already committed.
     */
    public void removeFragmentById(@IdRes final int containerId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(() -> removeFragmentById(containerId));
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Called while the manager is already carrying out transactions (or is gone): the
            // fragments found below are those in place now.
        }

        FragmentTransaction transaction = null;

        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.getId() == containerId && fragment.isAdded()) {
                if (transaction == null) {
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.remove(fragment);
            }
        }

        if (transaction != null) {
            transaction.commitAllowingStateLoss();
        }
    }

    public void addCaptureFragment() {
        add(R.id.main_capture_fragment, new CaptureFragment(), CaptureFragment.TAG);
    }

    public void addControlsFragment() {
        add(R.id.hologram_controls_fragment, new SecondaryControlsFragment(), SecondaryControlsFragment.TAG);
    }

    /**
     * The store is returned for MainActivity, which hands it to the drawer controller.
     */
    public HoloStoreFragment addStoreFragment() {
        HoloStoreFragment storeFragment = new HoloStoreFragment();
        add(R.id.drawer_fullscreen_group, storeFragment, HoloStoreFragment.TAG);
        return storeFragment;
    }

    public void addWelcomeFragment() {
        replaceOverlay(WelcomeFragment.newInstance(), WelcomeFragment.class.getSimpleName());
    }

    public void addPermissionFragment() {
        replaceOverlay(CriticalPermissionFragment.newInstance(), CriticalPermissionFragment.TAG);
    }

    /**
     * The unpacking step: PrepareHoloFragment unpacks the OBB and then moves the wizard on.
     */
    public void addPrepareHoloFragment() {
        replaceOverlay(PrepareHoloFragment.newInstance(false), PrepareHoloFragment.TAG);
    }

    /**
     * The camera splash (pulsing logo) shown while Unity brings the camera up; MainActivity removes
     * it from the overlay frame once the camera is loaded.
     */
    public void addPrepareCameraFragment() {
        replaceOverlay(PrepareHoloFragment.newInstance(true), PrepareHoloFragment.TAG);
    }

    /**
     * The profile and gallery screen over the overlay frame, whose view it is given as its
     * background. Returned so MainActivity can hand it an auth link once it resumes.
     */
    public GalleryListFragment addGalleryFragment(View background) {
        GalleryListFragment galleryFragment = GalleryListFragment.newInstance();
        galleryFragment.setBackground(background);

        String tag = GalleryListFragment.class.getSimpleName();
        getFragmentManager().beginTransaction()
                .add(R.id.main_overlayFragmentFrame, galleryFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        return galleryFragment;
    }

    public void addSettingsFragment() {
        getFragmentManager().beginTransaction()
                .add(R.id.main_overlayFragmentFrame, SettingsFragment.newInstance(), SettingsFragment.TAG)
                .addToBackStack(SettingsFragment.TAG)
                .commitAllowingStateLoss();
    }

    private void add(@IdRes int containerId, Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    private void replaceOverlay(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .replace(R.id.main_overlayFragmentFrame, fragment, tag)
                .commitAllowingStateLoss();
    }

    private FragmentManager getFragmentManager() {
        return activity.getSupportFragmentManager();
    }
}
