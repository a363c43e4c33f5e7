/*
 * Creates ForgotPasswordViewModel objects for dependency injection. Each get() builds a new view
 * model around the AuthRepository that its provider returns, then runs the members injector on it
 * before returning it.
 */
package com.welreno.holo.ui.user;

import com.welreno.holo.data.repository.AuthRepository;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ForgotPasswordViewModel_Factory implements Factory<ForgotPasswordViewModel> {
    private final MembersInjector<ForgotPasswordViewModel> forgotPasswordViewModelMembersInjector;
    private final Provider<AuthRepository> authRepositoryProvider;

    public ForgotPasswordViewModel_Factory(MembersInjector<ForgotPasswordViewModel> forgotPasswordViewModelMembersInjector, Provider<AuthRepository> authRepositoryProvider) {

        // These asserts check only when the JVM runs with assertions enabled.
        assert forgotPasswordViewModelMembersInjector != null;
        this.forgotPasswordViewModelMembersInjector = forgotPasswordViewModelMembersInjector;
        assert authRepositoryProvider != null;
        this.authRepositoryProvider = authRepositoryProvider;
    }

    @Override
    public ForgotPasswordViewModel get() {
        // Constructor injection comes first, then field injection through
        // MembersInjectors.injectMembers, whose result is the view model returned.
        return MembersInjectors.injectMembers(forgotPasswordViewModelMembersInjector, new ForgotPasswordViewModel(authRepositoryProvider.get()));
    }

    /**
     * Static entry point with the same effect as the constructor.
     */
    public static Factory<ForgotPasswordViewModel> create(MembersInjector<ForgotPasswordViewModel> forgotPasswordViewModelMembersInjector, Provider<AuthRepository> authRepositoryProvider) {
        return new ForgotPasswordViewModel_Factory(forgotPasswordViewModelMembersInjector, authRepositoryProvider);
    }
}
