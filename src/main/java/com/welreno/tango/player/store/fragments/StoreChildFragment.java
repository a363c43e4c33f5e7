/*
 * Base for store child fragments that gives them horizontal slide and fade animators, all driven
 * by the screen width cached when the activity is created. Each animator runs a value between 0
 * and 1, and its listener turns that value into an x position and, for remove, show and hide, an
 * alpha. Listeners look up the fragment view on every frame and do nothing once it is gone.
 */
package com.welreno.tango.player.store.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.welreno.tango.player.core.ChildFragment;
import com.welreno.tango.player.utilities.DisplayUtilities;

public abstract class StoreChildFragment extends ChildFragment {



    /**
     * Screen width in pixels, read in onActivityCreated; every animator below scales its x offsets
     * by this value.
     */
    private int mScreenWidth;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mScreenWidth = DisplayUtilities.getScreenWidth(getActivity());

    }

    @Override
    public Animator getAddAnimator() {
        // The value runs from 1 to 0, so x goes from one full screen width to 0; with a width of
        // 1080 the view slides in from x 1080 to x 0.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View v = getView();
                if (v == null)
                    return;
                v.setX(((float) valueAnimator.getAnimatedValue()) * mScreenWidth);
            }
        });

        return animator;
    }

    @Override
    public Animator getRemoveAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // The start x is captured once, so the view moves from where it stood to one screen width
        // further right while alpha falls from 1 to 0.
        final float startX = getView().getX();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View v = getView();
                if (v == null)
                    return;
                v.setAlpha(1.0f - ((float) valueAnimator.getAnimatedValue()));
                v.setX(startX + (mScreenWidth * (float) valueAnimator.getAnimatedValue()));

            }
        });

        return animator;
    }

    @Override
    public Animator getShowAnimator() {
        // x runs from -0.3 of the width to 0 while alpha rises from 0 to 1; with width 1080 the
        // view starts at x -324.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                View v = getView();
                if (v == null)
                    return;
                v.setAlpha(1.0f - ((float) valueAnimator.getAnimatedValue()));
                v.setX(-mScreenWidth * ((float) valueAnimator.getAnimatedValue()) * 0.3f);

            }
        });

        return animator;
    }

    @Override
    public Animator getHideAnimator() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // With no view, no listener is attached and the returned animator changes nothing.
        if(getView() != null) {
            final float startX = getView().getX();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    View v = getView();
                    if (v == null)
                        return;
                    v.setAlpha(1.0f - ((float) valueAnimator.getAnimatedValue()));
                    // The view drifts left by 0.3 of the width from its captured start x while
                    // fading out.
                    v.setX(startX + (-mScreenWidth * (float) valueAnimator.getAnimatedValue()) * 0.3f);

                }
            });
        }
        return animator;
    }
}
