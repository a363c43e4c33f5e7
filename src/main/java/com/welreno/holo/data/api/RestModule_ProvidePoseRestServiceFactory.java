/*
 * Dagger factory that supplies a PoseRestService by passing a Retrofit from its provider to
 * RestModule.providePoseRestService.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RestModule_ProvidePoseRestServiceFactory implements Factory<PoseRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvidePoseRestServiceFactory(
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
  public PoseRestService get() {
    return Preconditions.checkNotNull(
        module.providePoseRestService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. Its asserts only run when assertions are enabled.
   */
  public static Factory<PoseRestService> create(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvidePoseRestServiceFactory(module, retrofitProvider);
  }
}
