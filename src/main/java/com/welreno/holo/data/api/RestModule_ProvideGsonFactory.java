package com.welreno.holo.data.api;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the Gson instance built by RestModule; it has no dependencies.
 */
public final class RestModule_ProvideGsonFactory implements Factory<Gson> {
  private final RestModule module;

  public RestModule_ProvideGsonFactory(RestModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Gson get() {
    return Preconditions.checkNotNull(
        module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(RestModule module) {
    return new RestModule_ProvideGsonFactory(module);
  }
}
