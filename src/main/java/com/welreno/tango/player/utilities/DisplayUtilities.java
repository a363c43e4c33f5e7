package com.welreno.tango.player.utilities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

/**
 * A collection of utility functions related to the physical display used
 */
public class DisplayUtilities {

    /**
     * Snapshot of system bar state; listeners receive clones so they never hold the shared
     * instance.
     */
    public static class SystemUiStatus {
        public boolean navigationVisible;

        public int navigationHeight;

        public int statusHeight;

        @Override
        protected SystemUiStatus clone() {
            SystemUiStatus status = new SystemUiStatus();
            status.navigationVisible = this.navigationVisible;
            status.navigationHeight = this.navigationHeight;
            status.statusHeight = this.statusHeight;
            return status;
        }
    }

    /**
     * Single mutable copy of the state; each update method changes one field and broadcasts a
     * clone.
     */
    private static final SystemUiStatus sInternalSystemUiStatus = new SystemUiStatus();
    /**
     * Fired after every field update, even if the value did not change.
     */
    public static final Event<SystemUiStatus> SYSTEM_UI_UPDATED = new Event<>();

    /**
     * @param activity The window to check to get the value
     * @return The visible height of the display in pixels
     */
    public static int getScreenHeight(Activity activity) {
        int height;
        // On API 11+ the real display size is preferred; the metrics fallback excludes areas such
        // as a navigation bar.
        if (Build.VERSION.SDK_INT >= 11) {
            Point size = new Point();
            try {
                // getRealSize includes the full display size, such as any static navigation bar
                activity.getWindowManager().getDefaultDisplay().getRealSize(size);
                height = size.y;
            } catch (NoSuchMethodError e) {
                // Fall back to the display metrics when getRealSize is unavailable
                height = activity.getResources().getDisplayMetrics().heightPixels;
            }
        } else {
            height = getScreenHeightMetrics(activity);
        }
        return height;
    }

    /**
     * @param activity The window to check to get the value
     * @return The visible width of the display in pixels
     */
    public static int getScreenWidth(Activity activity) {
        int width;
        // Same strategy as getScreenHeight but for the x axis.
        if (Build.VERSION.SDK_INT >= 11) {
            Point size = new Point();
            try {
                // getRealSize includes the full display size, such as any static navigation bar
                activity.getWindowManager().getDefaultDisplay().getRealSize(size);
                width = size.x;
            } catch (NoSuchMethodError e) {
                // Fall back to the display metrics when getRealSize is unavailable
                width = activity.getResources().getDisplayMetrics().widthPixels;
            }
        } else {
            width = getScreenWidthMetrics(activity);
        }
        return width;
    }

    /**
     * @param activity The window to check to get the value
     * @return The visible height of the display in pixels
     */
    public static int getScreenHeightMetrics(Context activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * @param activity The window to check to get the value
     * @return The visible width of the display in pixels
     */
    public static int getScreenWidthMetrics(Context activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * @param activity The window to use for calculations
     * @return The smallest dimension of the display usable for the activity
     */
    public static int getScreenDimensionMin(Activity activity) {
        // Orientation independent: a 1080x1920 display gives 1080 here and 1920 from
        // getScreenDimensionMax.
        return Math.min(getScreenWidth(activity), getScreenHeight(activity));
    }

    /**
     * @param activity The window to use for calculations
     * @return The longest dimension of the display usable for the activity
     */
    public static int getScreenDimensionMax(Activity activity) {
        return Math.max(getScreenWidth(activity), getScreenHeight(activity));
    }


    /**
     * Convert DP to screen pixels
     */
    public static int getDP(Context c, float dp) {
        Resources resources = c.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so 16dp at 480 dpi gives 16 * 3 = 48 px; the result is
        // truncated, not rounded.
        return (int) (dp * (metrics.densityDpi / 160f));
    }


    /**
     * Tells the api to hide the keyboard from view.
     */
    @UiThread
    public static void hideKeyboard(@NonNull final Context context,
                                    @NonNull final IBinder windowToken) {
        // Posting defers the hide until after the current UI work, so this needs a thread with a
        // Looper, hence @UiThread.
        new Handler().post(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

    }

    /**
     * Request the keyboard to be shown
     */
    public static void showKeyboard(Context c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggle rather than show: if the keyboard is already visible this call hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Hide the soft navigation bar of an activity
     */
    public static void hideNavigation(Activity activity) {
        // Flags are reset to visible first so that the following call is applied as a fresh
        // change.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
        activity.getWindow().getDecorView().invalidate();
    }

    /**
     * Hide the soft navigation bar of a window
     */
    public static void hideNavigation(@NonNull Window window) {
        // Same reset-then-set sequence as the Activity overload.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        window.getDecorView().invalidate();
    }

    /**
     * Get the height of the status bar
     */
    public static int getStatusBarHeight(Context c) {
        // Stays 0 when the platform does not define the status_bar_height dimension.
        int result = 0;
        int resourceId = c.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is not found.
        if (resourceId > 0) {
            result = c.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Update the visibility of the navigation bar on the system
     */
    public static void updateNavigationVisible(boolean visible) {
        sInternalSystemUiStatus.navigationVisible = visible;
        // Listeners get a copy, so their changes cannot alter the shared state.
        SYSTEM_UI_UPDATED.invoke(sInternalSystemUiStatus.clone());
    }

    /**
     * Notify listeners that the System UI has updated
     */
    public static void updateNavigationHeight(int navHeight) {
        sInternalSystemUiStatus.navigationHeight = navHeight;
        SYSTEM_UI_UPDATED.invoke(sInternalSystemUiStatus.clone());
    }

    /**
     * Notify listeners that the System UI has updated
     */
    public static void updateStatusHeight(int statusHeight) {
        sInternalSystemUiStatus.statusHeight = statusHeight;
        SYSTEM_UI_UPDATED.invoke(sInternalSystemUiStatus.clone());
    }

    /**
     * @return a copy of the current system UI status
     */
    public static SystemUiStatus getCurrentSystemUiStatus() {
        return sInternalSystemUiStatus.clone();
    }

    /**
     * Creates an animator for keeping track of the whereabouts of the System UI
     *
     * @param start        The starting offset
     * @param target       The height of the navigation bar
     * @param offsetAction The action to take on each update
     * @return ValueAnimator object, prepared for animating
     */
    public static ValueAnimator getNavigationVisibilityAnimator(int start, int target, final Action<Integer> offsetAction) {
        // Animates from start to target; each frame value is passed to offsetAction.
        ValueAnimator navigationAnimator = ValueAnimator.ofInt(start, target);
        final int finalStart = start;
        navigationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int navigationOffset = (int) animation.getAnimatedValue();
                // The first frame can report a value other than start, so it is pinned to start to
                // avoid a jump.
                if (animation.getCurrentPlayTime() < 1) {
                    navigationOffset = finalStart;
                }
                offsetAction.invoke(navigationOffset);
            }
        });

        // Set appropriate animator settings.
        if (sInternalSystemUiStatus.navigationVisible) {
            navigationAnimator.setInterpolator(new DecelerateInterpolator());
            navigationAnimator.setDuration(225);
        } else {
            navigationAnimator.setDuration(350);
        }

        return navigationAnimator;
    }
}
