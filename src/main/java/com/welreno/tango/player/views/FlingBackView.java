package com.welreno.tango.player.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.welreno.tango.player.utilities.Action;

/**
 * Root of a store page. It watches every touch that passes through it, without taking it from
 * its children, and runs the fling-right action when the finger is flung to the right (further
 * sideways than up or down), which the store pages use to go back.
 */
public class FlingBackView extends FrameLayout {

    /**
     * Least horizontal distance of a fling, in dp.
     */
    private static final int MIN_FLING_DISTANCE_DP = 60;

    private GestureDetector mGestureDetector;
    private Action<Void> mOnFlingRightAction;
    private int mMinFlingDistance;
    private int mMinFlingVelocity;

    public FlingBackView(Context context) {
        super(context);
        init(context);
    }

    public FlingBackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlingBackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMinFlingDistance = (int) (MIN_FLING_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                // Raw coordinates, so a child that scrolls under the finger does not change the
                // distance measured.
                float distanceX = e2.getRawX() - e1.getRawX();
                float distanceY = e2.getRawY() - e1.getRawY();
                if (distanceX > mMinFlingDistance && Math.abs(distanceX) > Math.abs(distanceY)
                        && velocityX > mMinFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (mOnFlingRightAction != null) {
                        mOnFlingRightAction.invoke(null);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnFlingRightAction(Action<Void> onFlingRightAction) {
        mOnFlingRightAction = onFlingRightAction;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees the whole stream, including what the children (such as the pose grid)
        // consume.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the page's own background is kept by the page, so the rest of the gesture
        // still reaches the detector and does not fall through to what lies behind the page.
        return true;
    }
}
