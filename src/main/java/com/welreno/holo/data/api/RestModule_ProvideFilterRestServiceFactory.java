/*
 * Dagger factory that supplies a FilterRestService by handing a Retrofit from its provider to
 * RestModule.provideFilterRestService.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RestModule_ProvideFilterRestServiceFactory implements Factory<FilterRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideFilterRestServiceFactory(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    assert module != null;
    this.module = module;
    assert retrofitProvider != null;
    this.retrofitProvider = retrofitProvider;
  }

  /**
   * Each call gets a Retrofit and asks the module again, with nothing cached here. A null service
   * throws NullPointerException with the message below.
   */
  @Override
  public FilterRestService get() {
    return Preconditions.checkNotNull(
        module.provideFilterRestService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. The null asserts there only run with assertions enabled.
   */
  public static Factory<FilterRestService> create(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideFilterRestServiceFactory(module, retrofitProvider);
  }
}
