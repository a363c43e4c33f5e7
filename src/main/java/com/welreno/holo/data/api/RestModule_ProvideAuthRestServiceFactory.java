/*
 * Dagger factory that supplies an AuthRestService by passing a Retrofit from its provider to
 * RestModule.provideAuthRestService.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RestModule_ProvideAuthRestServiceFactory implements Factory<AuthRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideAuthRestServiceFactory(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  /**
   * Each call fetches a Retrofit and calls the module again, with no caching in this class. A null
   * result throws NullPointerException with the message below.
   */
  @Override
  public AuthRestService get() {
    return Preconditions.checkNotNull(
        module.provideAuthRestService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. Its asserts only run when assertions are enabled.
   */
  public static Factory<AuthRestService> create(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideAuthRestServiceFactory(module, retrofitProvider);
  }
}
