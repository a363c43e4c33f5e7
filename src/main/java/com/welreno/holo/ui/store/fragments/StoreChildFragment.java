/*
 * Builds the slide and fade transitions for store child fragments. Each getter returns a
 * ValueAnimator whose progress runs between 0 and 1, and whose update listener moves the
 * fragment's root view sideways by a fraction of the screen width, in some cases fading it as
 * well. The screen width is cached in onActivityCreated. Each listener fetches the view again on
 * every frame and does nothing once it is gone.
 */
package com.welreno.holo.ui.store.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.welreno.tango.player.core.ChildFragment;
import com.welreno.tango.player.utilities.DisplayUtilities;

public abstract class StoreChildFragment extends ChildFragment {

    /**
     * Child Fragment Affiliates
     */
    private int mScreenWidth;

    /**
     * Life Cycle Methods
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every animator multiplies by this width, so any animator that runs before this line
        // leaves the view's x at zero.
        mScreenWidth = DisplayUtilities.getScreenWidth(getActivity());
    }

    /**
     * Animations
     */

    @Override
    public Animator getAddAnimator() {
        // Progress runs from 1 down to 0, so the view enters from one full screen width to the
        // right and ends at x = 0. With a width of 1080, halfway sets x to 540. Alpha is left
        // untouched.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View view = getView();
                if (view != null) {
                    view.setX(mScreenWidth * ((float) valueAnimator.getAnimatedValue()));
                }
            }
        });
        return animator;
    }

    @Override
    public Animator getRemoveAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        // The view's position is read once, when the animator is built, so the slide is measured
        // from wherever the view stood at that moment.
        final float startX = getView().getX();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View view = getView();
                if (view != null) {
                    view.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
                    // Alpha falls from 1 to 0 while x goes from startX to startX plus the screen
                    // width, sliding the view off to the right.
                    view.setX(startX + mScreenWidth * ((float) valueAnimator.getAnimatedValue()));
                }
            }
        });
        return animator;
    }

    @Override
    public Animator getShowAnimator() {
        // Progress runs from 1 to 0, so the view starts 30% of a screen width to the left and
        // transparent, then ends at x = 0 and fully opaque. With a width of 1000, it starts at x =
        // -300.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View view = getView();
                if (view != null) {
                    view.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
                    view.setX(-mScreenWidth * ((float) valueAnimator.getAnimatedValue()) * 0.3f);
                }
            }
        });
        return animator;
    }

    @Override
    public Animator getHideAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        // With no view, the animator is returned with no listener, so it runs without changing
        // anything. Otherwise the view slides left by 30% of the width from its current x while
        // fading out.
        if (getView() != null) {
            final float startX = getView().getX();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    View view = getView();
                    if (view != null) {
                        view.setAlpha(1.0f - (float) valueAnimator.getAnimatedValue());
                        view.setX(startX + -mScreenWidth * ((float) valueAnimator.getAnimatedValue()) * 0.3f);
                    }
                }
            });
        }
        return animator;
    }
}
