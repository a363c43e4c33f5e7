package com.welreno.tango.player.core;

import android.animation.Animator;

/**
 * Base for pages stacked inside a MasterFragment; the four animator hooks default to null, so a
 * subclass only overrides the transitions it wants and the master falls back to plain visibility
 * or commit.
 */
public abstract class ChildFragment extends HoloFragment {

    /**
     * Returns the name of this Fragment.
     */
    public abstract String getFragmentName();


    //region Animators

    /**
     * Get an Animator that is started when this ChildFragment is added - the return value can be null.
     */
    public Animator getAddAnimator() {
        return null;
    }

    /**
     * Get an Animator that is played before this ChildFragment is removed - the return value can be null.
     */
    public Animator getRemoveAnimator() {
        return null;
    }

    /**
     * Get an Animator that is started when this ChildFragment is shown again - the return value can be null.
     */
    public Animator getShowAnimator() {
        return null;
    }

    /**
     * Get an Animator that is played before this ChildFragment is hidden - the return value can be null.
     */
    public Animator getHideAnimator() {
        return null;
    }

    //endregion
}
