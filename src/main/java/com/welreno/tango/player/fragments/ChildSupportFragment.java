package com.welreno.tango.player.fragments;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welreno.tango.player.core.HoloFragment;

import java.lang.reflect.Field;

/**
 * Child fragment that stays visible while its parent fragment animates out, instead of vanishing
 * at the start of the parent's exit.
 */
public class ChildSupportFragment extends HoloFragment {

    /**
     * Default animation duration for child fragments in milliseconds.
     */
    private static final int DEFAULT_CHILD_ANIMATION_DURATION = 400;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Fragment parent = getParentFragment();
        Animation animation;
        // Applies only when this child is exiting because its parent is being removed; every other
        // case falls back to the base animation.
        if (!enter && parent != null && parent.isRemoving()) {
            // Keep the child fully visible for as long as the parent's exit animation runs
            animation = new AlphaAnimation(1, 1);
            animation.setDuration(getNextAnimationDuration(parent, DEFAULT_CHILD_ANIMATION_DURATION));
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    /**
     * Reads the parent's pending animation resource by reflection and returns its duration, or
     * defValue when the field, access or resource is unavailable.
     */
    private static long getNextAnimationDuration(Fragment fragment, long defValue) {
        try {
            // Attempt to get the resource ID of the next animation that
            // will be applied to the given fragment.
            Field nextAnimField = Fragment.class.getDeclaredField("mNextAnim");
            nextAnimField.setAccessible(true);
            int nextAnimResource = nextAnimField.getInt(fragment);
            // A resource id of 0 typically throws Resources.NotFoundException, which the catch
            // turns into defValue.
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);
            // ...and if it can be loaded, return that animation's duration
            return (nextAnim == null) ? defValue : nextAnim.getDuration();
        } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ex) {
            Log.w("GifHeaderParser", "Unable to load next animation from parent.", ex);
            return defValue;
        }
    }
}
