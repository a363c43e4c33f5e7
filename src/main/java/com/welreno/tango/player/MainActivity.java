/*
 * Runs a Unity-driven camera and hologram player and builds the Android screens, drawer and
 * dialogs around it. onCreate saves any launch intent that carries data, picks the first setup
 * screen through onNextNavigation and, when a motion sensor exists, builds the drawer, store and
 * recent-pose list. The @Keep methods are kept from shrinking so they can be found by name.
 * onCameraLoaded removes the loading overlays after a short delay and then replays the saved
 * intent. Receivers and the event bus are tied to resume/pause, the rotation sensor to start/stop,
 * and the back key goes to the overlay fragment, then to registered listeners, then to the default
 * handler.
 */
package com.welreno.tango.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welreno.androidutils.services.RotationSensorService;
import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.event.SnackbarEvent;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.util.DialogHelper;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.core.PermissionsManager;
import com.welreno.tango.player.drawer.RecentPoseAdapter;
import com.welreno.tango.player.drawer.RecentPoseLayoutManager;
import com.welreno.tango.player.drawer.controller.DrawerDragHandle;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.fragments.WizardListener;
import com.welreno.tango.player.gallery.GalleryListFragment;
import com.welreno.tango.player.services.PoseCleanUpService;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.unity.SceneLoader;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.ShowRotationHintBroadcastReceiver;
import com.welreno.tango.player.utilities.TransformChangedBroadcastReceiver;
import com.welreno.tango.player.views.NoAlphaDefaultItemAnimator;
import com.google.unity.GoogleUnityActivity;
import com.unity3d.player.UnityPlayer;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends GoogleUnityActivity implements BackButtonProvider, HoloDrawerDragController.Provider,
        WizardListener, HasSupportFragmentInjector {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final String INTENT_AUTH_RESET = "holo://auth/password-reset";
    public static final String INTENT_AUTH_ACTIVATE = "holo://auth/activate";
    public static final String INTENT_DEEP_LINK = "https://store.example/app/holo/";
    private static final String INTENT_DEEP_LINK_HOLO = INTENT_DEEP_LINK.replaceFirst("https?", "holo");

    /**
     * Newest listener first, because registerBackButtonListener inserts at index 0; onKeyDown
     * stops at the first listener that returns true.
     */
    private final List<BackButtonListener> backButtonListeners = new ArrayList<>();

    /**
     * Fired from the last branch of onNextNavigation, once the setup steps are done and the
     * renderer is loading.
     */
    public static final Event<Void> MAIN_CAMERA_SELECTED = new Event<>();
    @Inject
    DispatchingAndroidInjector<Fragment> dispatchingAndroidInjector;
    @Inject
    MainNavigationController navigationController;
    /**
     * A single instance, so the unregister in onPause removes the same receiver that onResume
     * registered.
     */
    private final StorageLimitBroadcastReceiver storageLimitBroadcastReceiver = new StorageLimitBroadcastReceiver();
    private BroadcastReceiver transformChangedReceiver;
    private BroadcastReceiver showRotationHintBroadcastReceiver;
    private HoloDrawerDragController drawerDragController;
    /**
     * Holds an intent with a data URI until the loading overlay is gone; handleIntentDeferred
     * consumes it and clears it.
     */
    private Intent deferredIntent;
    private PermissionsManager permissionManager;
    private RecentPoseAdapter recentPoseAdapter;
    private HoloStoreFragment holoStoreFragment;
    private RotationSensorService sensorService;

    @Override
    public DispatchingAndroidInjector<Fragment> supportFragmentInjector() {
        return dispatchingAndroidInjector;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionManager = new PermissionsManager(this);
        // The launch intent is only stored here; it is handled after the camera loads, from the
        // delayed step in onCameraLoaded.
        deferIntent(getIntent());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // An empty placeholder in the overlay frame, which is later removed by removeFragmentById
        // on the same frame id.
        fragmentTransaction.add(R.id.main_overlayFragmentFrame, new Fragment());
        fragmentTransaction.commit();

        onNextNavigation();

        // Without a gyroscope or magnetic sensor, the dialog's button ends the task and the rest
        // of setup is skipped. drawerDragController, recentPoseAdapter, holoStoreFragment and
        // sensorService then stay null, which is why other methods check them for null.
        if (!checkSensorAvailability()) {
            DialogHelper.showConfirmationDialog(this, R.string.dialog_title_no_sensor_available,
                    R.string.dialog_msg_no_sensor_available, R.string.exit_holo_label,
                    (dialog, which) -> finishAndRemoveTask());
        } else {
            // Adjusts view when system bars are shown
            findViewById(R.id.main_activity_root).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    // The bottom system inset is taken as the navigation bar height.
                    int navigationBarHeight = windowInsets.getSystemWindowInsetBottom();
                    DisplayUtilities.updateNavigationHeight(navigationBarHeight);
                    return windowInsets;
                }
            });

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            //Handles full screen
            new HoloOnSystemUiVisibilityChangeListener(getWindow(), getLifecycle());


            //update status height
            int statusBarHeight = DisplayUtilities.getStatusBarHeight(this);
            DisplayUtilities.updateStatusHeight(statusBarHeight);

            // Set navigation bar for camera hibernation
            CameraHibernator.HIBERNATION_STATE_CHANGED.register(new Action<Boolean>() {
                @Override
                public void invoke(Boolean item) {
                    if (item) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        DisplayUtilities.hideNavigation(MainActivity.this);
                    }
                }
            });

            if (drawerDragController != null) {
                drawerDragController.clear();
                drawerDragController = null;
            }

            // Empties these containers so the add calls below do not stack new fragments on top of
            // ones already in them.
            navigationController.removeFragmentById(R.id.main_capture_fragment);
            navigationController.removeFragmentById(R.id.hologram_controls_fragment);
            navigationController.removeFragmentById(R.id.drawer_fullscreen_group);

            DrawerDragHandle drawerDragHandle = findViewById(R.id.drawer_drag_handle);
            View drawerOpenGroup = findViewById(R.id.drawer_open_group);
            View drawerFullscreenGroup = findViewById(R.id.drawer_fullscreen_group);
            View drawerDraggableBackground = findViewById(R.id.drawer_background_draggable);
            // The controller needs every drawer view found above; the adapter, the setupBehaviour
            // call and the position listener below all depend on it.
            drawerDragController = new HoloDrawerDragController(this, drawerDragHandle,
                    drawerOpenGroup, drawerFullscreenGroup, drawerDraggableBackground);

            navigationController.addCaptureFragment();
            navigationController.addControlsFragment();
            // Kept so handleIntent can pass store deep links to this fragment.
            holoStoreFragment = navigationController.addStoreFragment();

            RecyclerView recentPoseList = findViewById(R.id.drawer_recent_list);
            recentPoseAdapter = new RecentPoseAdapter(this, drawerDragController);
            recentPoseList.setAdapter(recentPoseAdapter);
            recentPoseList.setItemAnimator(new NoAlphaDefaultItemAnimator());

            LinearLayoutManager recentPoseLayoutManager = new RecentPoseLayoutManager(this, 3.0f);
            recentPoseLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recentPoseList.setLayoutManager(recentPoseLayoutManager);

            View drawerFullscreenGroupDisabledDrag = findViewById(R.id.store_fullscreen_background_no_drag);
            // Must follow creation of the store fragment, the list and the adapter, because all
            // three are passed in here.
            drawerDragController.setupBehaviour(holoStoreFragment, recentPoseList, recentPoseAdapter, drawerFullscreenGroupDisabledDrag);

            drawerDragController.registerForPositionEvent(new Action<Float>() {
                boolean locked = false;

                @Override
                public void invoke(Float aFloat) {
                    // The flag flips only when the value crosses 2.0: 2.5 sets it, a further 3.0
                    // changes nothing, and 1.5 clears it.
                    if (aFloat >= 2.0f && !locked) {
                        locked = true;
                    } else if (aFloat < 2.0f && locked) {
                        locked = false;
                    }
                }
            });

            // Update background vingette size
            View bottomVingette = findViewById(R.id.background_vingette);
            // Half the smaller screen side; on a 1080 by 1920 screen the vignette is 540 pixels
            // tall.
            bottomVingette.getLayoutParams().height = DisplayUtilities.getScreenDimensionMin(this) / 2;

            // Created only on this branch; onStart, which runs after onCreate, starts it.
            sensorService = RotationSensorService.initialise(this);
        }
    }

    @Override
    public void onNextNavigation() {
        // Each call re-checks the steps in order and shows the first one not yet done: welcome,
        // then runtime permissions (API 23 and up only), then preparation while no OBB has been
        // unpacked, and finally the camera screen with the renderer loaded.
        if (!Preferences.getInstance().isBirthdayRequested()) {
            navigationController.addWelcomeFragment();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionManager.hasCriticalPermissions()) {
            navigationController.addPermissionFragment();
        } else if (TextUtils.isEmpty(Preferences.getInstance().getLastUnpackedObb())) {
            navigationController.addPrepareHoloFragment();
        } else {
            navigationController.addPrepareCameraFragment();
            SceneLoader.loadRenderer();
            MAIN_CAMERA_SELECTED.invoke();
        }
    }

    @Keep
    public void onCameraLoaded() {
        // camera is active, user can move it
        runOnUiThread(() -> {
            // Reads the "dynamic_color_correction" preference (default false) and turns it into
            // the method name sent to the Unity object "ARCamera", with an empty argument.
            String colorCorrection = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dynamic_color_correction", false) ? "EnableColorTransfer" : "DisableColorTransfer";
            UnityPlayer.UnitySendMessage("ARCamera", colorCorrection, "");

            CameraHibernator.getInstance().stopHibernation();

            // Delay the disappearance of loading view into the scene
            new Handler().postDelayed(() -> {
                navigationController.removeFragmentById(R.id.main_underlayFragmentFrame);
                FrameLayout root = findViewById(R.id.main_overlayFragmentFrame);
                root.setBackground(null);
                navigationController.removeFragmentById(R.id.main_overlayFragmentFrame);
                handleIntentDeferred();
            }, 300);

            DisplayUtilities.hideNavigation(this);

            // getInstance can return null, so recentring is skipped when there is no instance.
            HvrHologramInterface in = HvrHologramInterface.getInstance();
            if (in != null) {
                in.recenter();
            }

            // Null when sensor setup was skipped in onCreate.
            if (recentPoseAdapter != null) {
                recentPoseAdapter.updateRecentPoses();
            }
        });
    }

    @Keep
    public void showSplashScreen() {
        navigationController.addPrepareCameraFragment();
    }

    @Keep
    public void hideSplashScreen() {
        navigationController.removeFragmentById(R.id.main_overlayFragmentFrame);
    }

    private boolean checkSensorAvailability() {
        // True if either of the two sensors exists; both are not needed.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // there're so many sensors in Android that we'll check for a couple of them
        return ((sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                || (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with null or empty data are ignored, as are URIs that match none of the prefixes
        // below.
        if (null != intent && !TextUtils.isEmpty(intent.getDataString())) {
            String intentString = intent.getDataString();
            if (intentString.startsWith(INTENT_AUTH_ACTIVATE)
                    || intentString.startsWith(INTENT_AUTH_RESET)) {
                View bg = findViewById(R.id.main_overlayFragmentFrame);
                GalleryListFragment galleryListFragment = navigationController.addGalleryFragment(bg);
                // The observer runs once, on the fragment's first ON_RESUME, then removes itself.
                // That way the activation or reset data reaches the fragment only after it is
                // resumed.
                galleryListFragment.getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    public void onResume() {
                        if (intent.getDataString().startsWith(INTENT_AUTH_ACTIVATE)) {
                            galleryListFragment.setEmailVerificationParams(intent);
                        } else {
                            galleryListFragment.startPasswordReset(intent);
                        }
                        galleryListFragment.getLifecycle().removeObserver(this);
                    }
                });
            } else if (intentString.startsWith(INTENT_DEEP_LINK)
                    || intentString.startsWith(INTENT_DEEP_LINK_HOLO)) {
                // The drawer is missing when sensor setup was skipped, so the link is stored again
                // for the next handleIntentDeferred.
                if (drawerDragController == null) {
                    deferIntent(intent);
                } else {
                    FrameLayout root = findViewById(R.id.main_overlayFragmentFrame);
                    root.setBackground(null);
                    navigationController.removeFragmentById(R.id.main_overlayFragmentFrame);
                    holoStoreFragment.handleDeepLink(intent.getDataString());
                    // to show the webview of store
                    drawerDragController.moveToState(HoloDrawerDragController.STATE_FULLSCREEN_OPEN);
                }
            }
        }
    }

    private void handleIntentDeferred() {
        if (deferredIntent != null) {
            // The field is cleared before handling, so if handleIntent defers the same intent
            // again, that new deferral is not wiped out.
            Intent intent = deferredIntent;
            deferredIntent = null;
            handleIntent(intent);
        }
    }

    private void deferIntent(Intent intent) {
        // Only intents with a data URI are stored; a later one replaces an earlier one that has
        // not yet been handled.
        if (intent != null && intent.getData() != null) {
            deferredIntent = intent;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than RESULT_OK, including RESULT_CANCELED, counts as a cancel for
        // that request code.
        if (resultCode == RESULT_OK) {
            ActivityResultHandler.success(requestCode);
        } else {
            ActivityResultHandler.cancel(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so snackbar events are shown only while the
        // activity is resumed.
        EventBus.getDefault().register(this);

        // Hides the navigation in case the user has shown it.
        DisplayUtilities.hideNavigation(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        localBroadcastManager.registerReceiver(storageLimitBroadcastReceiver, new IntentFilter(
                "com.welreno.holo.ALERT_STORAGE_LIMIT"));

        // The rotation hint receivers are created and registered only while the "rotation" hint
        // has not been shown. onPause unregisters any of them whose field is set.
        if (!Preferences.getInstance().hasShownHint("rotation")) {
            showRotationHintBroadcastReceiver = new ShowRotationHintBroadcastReceiver(getSupportFragmentManager());
            localBroadcastManager.registerReceiver(showRotationHintBroadcastReceiver,
                    new IntentFilter("ACTION_HOLO_CHANGED"));

            transformChangedReceiver = new TransformChangedBroadcastReceiver(this);
            localBroadcastManager.registerReceiver(transformChangedReceiver,
                    new IntentFilter("ACTION_HOLO_TRANSFORM_CHANGED"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.unregisterReceiver(storageLimitBroadcastReceiver);

        if (transformChangedReceiver != null) {
            localBroadcastManager.unregisterReceiver(transformChangedReceiver);
        }

        if (showRotationHintBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(showRotationHintBroadcastReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sensorService != null) {
            sensorService.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (sensorService != null) {
            sensorService.stop();
        }
    }

    /**
     * Delivered on the main thread, as the Snackbar view calls need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnackbarEvent(SnackbarEvent event) {
        View v = findViewById(android.R.id.content);
        SnackBarHelper.showSnackbar(v, event.getMessage());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed (true). Other keys take the default result.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With fragments on the back stack, the overlay fragment gets the first chance if it
            // is a BackButtonListener. The stack is popped unless it returns true, and it is
            // popped at once when the frame is empty or holds another fragment type.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
                Fragment fragmentInFrame = getSupportFragmentManager().findFragmentById(R.id.main_overlayFragmentFrame);

                if (fragmentInFrame == null) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    if (fragmentInFrame instanceof BackButtonListener) {
                        BackButtonListener backButtonListener = (BackButtonListener) fragmentInFrame;
                        if (!backButtonListener.onBackButton()) {
                            getSupportFragmentManager().popBackStack();
                        }
                    } else {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            } else {
                // With an empty back stack, listeners are asked newest first, and the first one
                // that returns true ends handling. If none does, the default back action runs.
                for (BackButtonListener backButtonListener : backButtonListeners) {
                    if (backButtonListener.onBackButton()) {
                        return result;
                    }
                }

                onBackPressed();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public void openGalleryFragment() {
        View bg = findViewById(R.id.main_overlayFragmentFrame);
        // Same call as the auth-link path in handleIntent, but with no lifecycle observer
        // attached.
        navigationController.addGalleryFragment(bg);
    }

    @Override
    public void registerBackButtonListener(BackButtonListener listener) {
        // Adding at index 0 makes the latest listener the first asked; registering twice adds it
        // twice.
        backButtonListeners.add(0, listener);
    }

    @Override
    public void deregisterBackButtonListener(BackButtonListener listener) {
        // List.remove(Object) drops only the first matching entry.
        backButtonListeners.remove(listener);
    }

    @Override
    public HoloDrawerDragController getDrawerDragController() {
        return drawerDragController;
    }

    @Keep
    public int[] getScreenDimensions() {
        // Width first, then height.
        return new int[]{DisplayUtilities.getScreenWidth(this), DisplayUtilities.getScreenHeight(this)};
    }

    @Override
    public void onDestroy() {
        // References are dropped and the adapter released before super.onDestroy, and the listener
        // list is emptied.
        drawerDragController = null;
        holoStoreFragment = null;
        permissionManager = null;
        navigationController = null;
        sensorService = null;
        backButtonListeners.clear();
        if (recentPoseAdapter != null) {
            recentPoseAdapter.release();
        }
        super.onDestroy();
    }

    /**
     * Shows the storage warning no more than once every five minutes and never while one is
     * already open. The && binds tighter than ||, so the check is "dialog showing" or "shown
     * before and within cooldown". For example, a broadcast 2 minutes after the last display gives
     * delta 120000, which is under 300000, so it is ignored.
     */
    private class StorageLimitBroadcastReceiver extends BroadcastReceiver {
        private AlertDialog alertDialog;

        /**
         * Zero means never shown, which skips the cooldown for the first broadcast.
         */
        private long lastDisplayed = 0;
        private final long ALERT_COOLDOWN = 5 * (60 * 1000); // 5 minutes

        @Override
        public void onReceive(Context context, Intent intent) {
            long delta = System.currentTimeMillis() - lastDisplayed;

            if (alertDialog != null && alertDialog.isShowing()
                    || (lastDisplayed > 0) && (delta < (ALERT_COOLDOWN))) {
                return;
            }

            lastDisplayed = System.currentTimeMillis();
            // OK records the user's confirmation, dismisses the dialog and starts
            // PoseCleanUpService. Settings opens the settings screen. Both buttons clear
            // alertDialog so the showing check no longer applies.
            alertDialog = DialogHelper.dialog(MainActivity.this, R.string.storage_warning_dialog_title,
                    R.string.storage_warning_dialog_message,
                    android.R.string.ok, (dialog, which) -> {
                        Preferences.getInstance().setUserConfirmedStorageLimit(true);
                        dialog.dismiss();
                        restartPoseCleanup(MainActivity.this);
                        alertDialog = null;
                    },
                    R.string.settings_label, (dialog, which) -> {
                        MainActivity.this.navigationController.addSettingsFragment();
                        alertDialog = null;
                    });

            // Replaces the message with one that has the limit from the extra formatted in, using
            // 0 when the extra is missing.
            alertDialog.setMessage(getString(R.string.storage_warning_dialog_message,
                    intent.getIntExtra("com.welreno.tango.services.EXTRA_STORAGE_LIMIT", 0)));

            // runOnUiThread calls show at once when already on the main thread and posts it
            // otherwise.
            runOnUiThread(alertDialog::show);
        }

        private void restartPoseCleanup(Context context) {
            Intent cleanUpService = new Intent(context, PoseCleanUpService.class);
            context.startService(cleanUpService);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in the task.
     * The calling activity is finished so it does not stay behind.
     */
    public static void startActivity(final Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
