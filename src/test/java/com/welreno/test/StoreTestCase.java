package com.welreno.test;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PostEffect;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.data.model.WatermarkAsset;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;


import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the store and drawer tests: the AR screen with the catalogue synced, and touches
 * given to the activity's window at a view's place on screen, as a finger would.
 */
@Config(qualifiers = "w360dp-h760dp")
public abstract class StoreTestCase extends HoloTestCase {

    /**
     * A display that draws 60 frames a second, as time passes (idleFor). Robolectric's own moves
     * the clock to the next frame whenever one is asked for, so an endless animation (the rotation
     * hint shown after the first placement) would keep an idle() from ever returning.
     */
    @Before
    public void setFrameRate() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** The AR screen, once the catalogue (poses, filters, promotions) is in Realm. */
    protected static MainActivity launchWithCatalogue() throws Exception {
        MainActivity activity = launchToArScreen().get();
        waitForCatalogue();
        return activity;
    }

    /**
     * Waits until the catalogue the store fragment asked for at its start is in Realm, the syncs it
     * started have ended (a first start reloads the filters twice: cached, then for the new poses) and
     * the screen has settled.
     */
    protected static void waitForCatalogue() throws Exception {
        waitFor("the catalogue", () -> {
            Realm realm = Realm.getDefaultInstance();
            boolean synced = realm.where(Pose.class).count() >= 3 && realm.where(Filter.class).count() == 5
                    && realm.where(Promotion.class).count() == 2;
            realm.close();
            return synced;
        });
        idle();
        idleFor(1000);
    }

    protected static void tap(View view) {
        float[] centre = centre(view);
        Activity activity = activityOf(view);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        idleFor(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        idleFor(500);
    }

    /** A finger held on the view until it counts as a long press, then lifted. */
    protected static void longPress(View view) {
        float[] centre = centre(view);
        Activity activity = activityOf(view);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        idleFor(100);
    }

    /** A finger put on the view and moved dy pixels down (up when negative), then lifted. */
    protected static void drag(View view, float dy) {
        swipe(view, 0, dy);
    }

    /** A finger put on the view, moved by dx, dy within a tenth of a second, then lifted. */
    protected static void swipe(View view, float dx, float dy) {
        float[] centre = centre(view);
        Activity activity = activityOf(view);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        for (int i = 1; i <= 10; i++) {
            idleFor(10);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    centre[0] + dx * i / 10, centre[1] + dy * i / 10, 0));
        }
        idleFor(10);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                centre[0] + dx, centre[1] + dy, 0));
        idleFor(1000);
    }

    /** Opens the full-screen store as a user does: the drawer handle dragged to the top. */
    protected static void openStore(MainActivity activity) {
        View handle = activity.findViewById(R.id.drawer_drag_handle);
        drag(handle, -handle.getY());
    }

    /**
     * Like waitUntil, for work on other threads, with the main looper's clock moving on as the
     * threads run (the download library posts its reports to the main thread with short delays).
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            BackgroundTasks.sleep(10);
            idleFor(16);
        }
    }

    /** Lets time pass on the main looper, frame by frame. */
    protected static void idleFor(long millis) {
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The page of the store's filter pager that belongs to the selected tab. */
    protected static View selectedTabPage(MainActivity activity) {
        RecyclerView pager = activity.findViewById(R.id.store_browse_content_pager);
        TabLayout tabs = activity.findViewById(R.id.store_browse_filters_tablayout);
        return pager.getLayoutManager().findViewByPosition(tabs.getSelectedTabPosition());
    }

    /** The tab of the store's filter bar at that index. */
    protected static View tabView(MainActivity activity, int index) {
        TabLayout tabs = activity.findViewById(R.id.store_browse_filters_tablayout);
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(index);
    }

    /** The slide the promotion carousel shows. */
    protected static View currentSlide(MainActivity activity) {
        RecyclerViewPager slideshow = (RecyclerViewPager) ((ViewGroup) activity.findViewById(R.id.store_browse_promotion_wrapper)).getChildAt(0);
        return slideshow.getLayoutManager().findViewByPosition(slideshow.getCurrentPosition());
    }

    /**
     * A device ready to download: on Wi-Fi, with free space in the app's storage (Robolectric's file
     * systems report none), and FileDownloader's download service up. The manifest runs that service
     * in a process of its own, which Robolectric does not start: it is created here, in the test's
     * process, and its binder handed to the app's bind, as Android would.
     */
    protected static void setUpDownloads() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);

        Intent intent = new Intent(app(), FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                .create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), FileDownloadService.SeparateProcessService.class), service.onBind(intent));
        // The library's report channel is one static per process: in its own process the service takes
        // it, to pass reports over to the app's process. In this one process the reports go straight
        // to the app's side, which took the channel at the library's start in the app's process.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /**
     * Puts the watermarks of the pose's post effects on the device, as an earlier download of
     * another pose of the effect would have. A watermark still loading when a pose's scene files
     * end leaves the pose marked not downloaded (Pose.isDownloaded counts its post effects).
     */
    protected static void fetchWatermarks(String poseId) throws Exception {
        waitFor("the pose's post effects", () -> !PoseUtilities.getPostEffectsForPose(poseId).isEmpty());
        for (PostEffect effect : PoseUtilities.getPostEffectsForPose(poseId)) {
            for (WatermarkAsset watermark : effect.getWatermarkAssets()) {
                watermark.getLocalFile().getParentFile().mkdirs();
                try (InputStream in = new URL(watermark.getImage()).openStream()) {
                    Files.copy(in, watermark.getLocalFile().toPath());
                }
            }
        }
    }

    /** The active network: a connected one of this type (ConnectivityManager.TYPE_*), or none for -1. */
    protected static void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The card of the pose with that name in a pose grid (a RecyclerView, or a view holding one). */
    protected static View cardOf(View grid, String poseName) {
        for (TextView name : findAll(grid, TextView.class)) {
            if (name.getId() == R.id.pose_name && poseName.contentEquals(name.getText())) {
                View card = name;
                while (!(card.getParent() instanceof RecyclerView)) {
                    card = (View) card.getParent();
                }
                return card;
            }
        }
        throw new AssertionError("no card of " + poseName);
    }

    /** A fresh copy of the pose as it is in Realm now. */
    protected static Pose pose(String id) {
        Realm realm = Realm.getDefaultInstance();
        Pose pose = realm.copyFromRealm(realm.where(Pose.class).equalTo("id", id).findFirst());
        realm.close();
        return pose;
    }

    /** The snackbar shown in the window, or null. */
    protected static Snackbar.SnackbarLayout shownSnackbar(Activity activity) {
        return find(activity.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
    }

    protected static String snackbarText(Activity activity) {
        Snackbar.SnackbarLayout snackbar = shownSnackbar(activity);
        return snackbar == null ? null : ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return type.cast(shown(view, type::isInstance));
    }

    /** The texts of the shown TextViews with that id under root, in layout order. */
    protected static List<String> shownTexts(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private static Activity activityOf(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The middle of the view on screen (of its bounding box, when it is rotated). */
    private static float[] centre(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }
}
