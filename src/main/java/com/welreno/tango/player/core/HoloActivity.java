/*
 * Supplies an AppCompat activity that owns a LifecycleRegistry, created once per instance and
 * returned by getLifecycle, so lifecycle-aware components can observe this activity.
 */
package com.welreno.tango.player.core;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.support.v7.app.AppCompatActivity;

public class HoloActivity extends AppCompatActivity implements LifecycleRegistryOwner {

    //region Fields

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    //endregion


    //region LifecycleRegistryOwner

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycleRegistry;
    }

    //endregion
}
