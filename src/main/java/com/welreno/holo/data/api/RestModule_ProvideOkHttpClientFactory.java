package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttpClient built by RestModule around the headers interceptor.
 */
public final class RestModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final RestModule module;

  private final Provider<Interceptor> headersInterceptorProvider;

  public RestModule_ProvideOkHttpClientFactory(
      RestModule module, Provider<Interceptor> headersInterceptorProvider) {
    assert module != null;
    this.module = module;
    assert headersInterceptorProvider != null;
    this.headersInterceptorProvider = headersInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(headersInterceptorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      RestModule module, Provider<Interceptor> headersInterceptorProvider) {
    return new RestModule_ProvideOkHttpClientFactory(module, headersInterceptorProvider);
  }
}
