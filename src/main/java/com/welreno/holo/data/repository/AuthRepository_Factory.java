/*
 * Builds a new AuthRepository on each get() call from one AppExecutors and one AuthRestService,
 * read from the two providers stored at construction; create() is a static shortcut to the
 * constructor. Any caching comes from whatever wraps this factory, as DoubleCheck does in
 * DaggerAppComponent.
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.AuthRestService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<AuthRestService> authRestServiceProvider;

  public AuthRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<AuthRestService> authRestServiceProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails only when get() is called.
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert authRestServiceProvider != null;
    this.authRestServiceProvider = authRestServiceProvider;
  }

  @Override
  public AuthRepository get() {
    return new AuthRepository(appExecutorsProvider.get(), authRestServiceProvider.get());
  }

  public static Factory<AuthRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<AuthRestService> authRestServiceProvider) {
    return new AuthRepository_Factory(appExecutorsProvider, authRestServiceProvider);
  }
}
