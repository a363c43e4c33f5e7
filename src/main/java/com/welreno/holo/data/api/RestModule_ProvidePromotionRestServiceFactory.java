/*
 * Dagger factory that supplies a PromotionRestService by passing a Retrofit from its provider to
 * RestModule.providePromotionRestService.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RestModule_ProvidePromotionRestServiceFactory implements Factory<PromotionRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvidePromotionRestServiceFactory(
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
  public PromotionRestService get() {
    return Preconditions.checkNotNull(
        module.providePromotionRestService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. Its asserts only run when assertions are enabled.
   */
  public static Factory<PromotionRestService> create(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvidePromotionRestServiceFactory(module, retrofitProvider);
  }
}
