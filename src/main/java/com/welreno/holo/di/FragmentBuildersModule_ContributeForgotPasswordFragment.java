/*
 * Registers an injector for ForgotPasswordFragment with Dagger's Android support. The abstract
 * bind method puts the subcomponent's builder into the multibound map of injector factories, keyed
 * by the fragment class. A dispatching injector can then look up that key and build a subcomponent
 * that injects the fragment's fields.
 */
package com.welreno.holo.di;

import android.support.v4.app.Fragment;

import com.welreno.holo.ui.user.ForgotPasswordFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents =
        FragmentBuildersModule_ContributeForgotPasswordFragment.ForgotPasswordFragmentSubcomponent.class)
public abstract class FragmentBuildersModule_ContributeForgotPasswordFragment {
    /**
     * The private constructor blocks instances, so Dagger only reads this module's annotations and
     * abstract binding.
     */
    private FragmentBuildersModule_ContributeForgotPasswordFragment() {
    }

    @Binds
    @IntoMap
    @FragmentKey(ForgotPasswordFragment.class)
    @SuppressWarnings("unused")
    abstract AndroidInjector.Factory<? extends Fragment>
    bindAndroidInjectorFactory(ForgotPasswordFragmentSubcomponent.Builder builder);

    /**
     * Each injection builds a fresh subcomponent scoped to the single ForgotPasswordFragment it
     * injects.
     */
    @Subcomponent
    public interface ForgotPasswordFragmentSubcomponent extends AndroidInjector<ForgotPasswordFragment> {

        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<ForgotPasswordFragment> {
        }
    }
}
