package com.welreno.holo.di;

import android.app.Activity;

import com.welreno.tango.player.MainActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

/**
 * Registers a subcomponent that can inject MainActivity, with the fragment builders installed in
 * it; the map binding below is how dagger-android finds its injector factory by activity class.
 */
@dagger.Module(subcomponents =
        MainActivityModule_ContributeMainActivity.MainActivitySubcomponent.class)
public abstract class MainActivityModule_ContributeMainActivity {
    private MainActivityModule_ContributeMainActivity() {
    }

    @Binds
    @IntoMap
    @ActivityKey(MainActivity.class)
    @SuppressWarnings("unused")
    abstract AndroidInjector.Factory<? extends Activity>
    bindAndroidInjectorFactory(MainActivitySubcomponent.Builder builder);

    @Subcomponent(modules = FragmentBuildersModule.class)
    public interface MainActivitySubcomponent extends AndroidInjector<MainActivity> {

        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<MainActivity> {
        }
    }
}
