/*
 * Narrows getContext to HoloActivity; the cast throws ClassCastException when the host is any
 * other activity type, and a null context passes through as null.
 */
package com.welreno.tango.player.core;

import android.arch.lifecycle.LifecycleFragment;

public class HoloFragment extends LifecycleFragment {

    //region LifecycleFragment

    @Override @SuppressWarnings("unchecked")
    public HoloActivity getContext() {
        return (HoloActivity) super.getContext();
    }

    //endregion
}
