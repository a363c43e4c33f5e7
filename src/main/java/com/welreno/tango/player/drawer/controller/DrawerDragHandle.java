/*
 * A drag handle built from stacked children (a close handle, a neutral handle and an open handle)
 * that are cross-faded by the drawer position. setCurrentPosition shows the close handle instead
 * of the neutral one while fullscreen is locked. setFullscreenLocked redraws with the last
 * position so the swap shows at once. The children are looked up again on each call, because
 * children inflated from XML are not yet present when the constructors run.
 */
package com.welreno.tango.player.drawer.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerDragHandle extends FrameLayout {
    private View mCloseHandle;
    private View mNeutralHandle;
    private View mOpenHandle;
    private boolean mFullscreenLocked;

    public DrawerDragHandle(Context context) {
        super(context);
        setup();
    }

    public DrawerDragHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DrawerDragHandle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public DrawerDragHandle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    /**
     * Returns false while there are too few children; callers then do nothing or report a size of
     * 0.
     */
    private boolean setup() {
        if (getChildCount() < 2) {
            return false;
        }
        mCloseHandle = getChildAt(0);
        mNeutralHandle = getChildAt(1);
        mOpenHandle = getChildAt(2);
        return true;
    }

    private float mCurrentPosition;

    public void setCurrentPosition(float percent) {
        if (!setup()) {
            return;
        }
        mCurrentPosition = percent;
        View visibleHandle = mNeutralHandle;
        if (mFullscreenLocked) {
            visibleHandle = mCloseHandle;
            mNeutralHandle.setAlpha(0);
        } else {
            mCloseHandle.setAlpha(0);
        }

        if (percent >= 1) {
            // Above 1, the visible handle fades out across a quarter step: 1.1 gives 0.6 and 1.25
            // gives 0, while the open handle stays hidden.
            visibleHandle.setAlpha(1 - (percent - 1) * 4);
            mOpenHandle.setAlpha(0);

        } else {
            // Below 1, the two handles cross-fade: at 0.3 the visible handle is 0.3 opaque and the
            // open handle is 0.7 opaque.
            visibleHandle.setAlpha(percent);
            mOpenHandle.setAlpha(1 - percent);
        }
    }

    public float getHandleWidth() {
        // The size is taken from the neutral handle, even while the close handle is the one
        // showing.
        return !setup() ? 0 : mNeutralHandle.getWidth();
    }

    public float getHandleHeight() {
        return !setup() ? 0 : mNeutralHandle.getHeight();
    }

    public void setHandleX(float x) {
        setX(x);
    }

    public void setHandleY(float y) {
        setY(y);
    }

    public boolean isFullscreenLocked() {
        return mFullscreenLocked;
    }

    public void setFullscreenLocked(boolean fullscreenLocked) {
        mFullscreenLocked = fullscreenLocked;
        setCurrentPosition(mCurrentPosition);
    }
}
