/*
 * Dagger factory that supplies the okhttp3 Interceptor from RestModule.provideHeadersInterceptor;
 * it needs no other dependency.
 */
package com.welreno.holo.data.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Interceptor;

public final class RestModule_ProvideHeadersInterceptorFactory implements Factory<Interceptor> {
  private final RestModule module;

  public RestModule_ProvideHeadersInterceptorFactory(RestModule module) {
    assert module != null;
    this.module = module;
  }

  /**
   * Calls the module on every get, and a null interceptor throws NullPointerException.
   */
  @Override
  public Interceptor get() {
    return Preconditions.checkNotNull(
        module.provideHeadersInterceptor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to the constructor.
   */
  public static Factory<Interceptor> create(RestModule module) {
    return new RestModule_ProvideHeadersInterceptorFactory(module);
  }
}
