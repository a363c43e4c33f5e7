/*
 * Sets ForgotPasswordFragment's viewModelFactory field from a Provider, either through an injector
 * instance or through the static helper; each injection calls get() on the provider once.
 */
package com.welreno.holo.ui.user;

import android.arch.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ForgotPasswordFragment_MembersInjector implements MembersInjector<ForgotPasswordFragment> {
    private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

    public ForgotPasswordFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {

        // Java asserts run only when assertions are enabled, so otherwise a null provider is
        // accepted here and fails only when injection runs.
        assert viewModelFactoryProvider != null;
        this.viewModelFactoryProvider = viewModelFactoryProvider;
    }

    public static MembersInjector<ForgotPasswordFragment> create(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
        return new ForgotPasswordFragment_MembersInjector(viewModelFactoryProvider);
    }

    @Override
    public void injectMembers(ForgotPasswordFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.viewModelFactory = this.viewModelFactoryProvider.get();
        }
    }

    /**
     * Unlike injectMembers, this has no explicit null check on the instance.
     */
    public static void injectViewModelFactory(ForgotPasswordFragment instance, Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
        instance.viewModelFactory = viewModelFactoryProvider.get();
    }
}
