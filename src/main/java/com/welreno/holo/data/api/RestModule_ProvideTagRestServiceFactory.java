/*
 * Dagger factory that supplies a TagRestService by passing a Retrofit from its provider to
 * RestModule.provideTagRestService.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class RestModule_ProvideTagRestServiceFactory implements Factory<TagRestService> {
  private final RestModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RestModule_ProvideTagRestServiceFactory(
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
  public TagRestService get() {
    return Preconditions.checkNotNull(
        module.provideTagRestService(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor. Its asserts only run when assertions are enabled.
   */
  public static Factory<TagRestService> create(
      RestModule module, Provider<Retrofit> retrofitProvider) {
    return new RestModule_ProvideTagRestServiceFactory(module, retrofitProvider);
  }
}
