/*
 * Puts HoloStoreFragment's subcomponent builder into Dagger's multibound map of fragment injector
 * factories, keyed by the fragment class. An injection request for that class resolves to this
 * builder. The builder then creates a subcomponent that injects the fragment.
 */
package com.welreno.holo.di;

import android.support.v4.app.Fragment;

import com.welreno.holo.ui.store.HoloStoreFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents =
        FragmentBuildersModule_ContributeHoloStoreFragment.HoloStoreFragmentSubcomponent.class)
public abstract class FragmentBuildersModule_ContributeHoloStoreFragment {
    private FragmentBuildersModule_ContributeHoloStoreFragment() {
    }

    @Binds
    @IntoMap
    @FragmentKey(HoloStoreFragment.class)
    @SuppressWarnings("unused")
    abstract AndroidInjector.Factory<? extends Fragment>
    bindAndroidInjectorFactory(HoloStoreFragmentSubcomponent.Builder builder);

    @Subcomponent
    public interface HoloStoreFragmentSubcomponent extends AndroidInjector<HoloStoreFragment> {

        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<HoloStoreFragment> {
        }
    }
}
