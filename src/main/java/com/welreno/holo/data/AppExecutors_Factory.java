package com.welreno.holo.data;

import dagger.internal.Factory;

/**
 * AppExecutors has no dependencies, so one stateless factory instance serves every request; each
 * get() still builds a new AppExecutors (DaggerAppComponent wraps this in DoubleCheck).
 */
public enum AppExecutors_Factory implements Factory<AppExecutors> {
  INSTANCE;

  @Override
  public AppExecutors get() {
    return new AppExecutors();
  }

  public static Factory<AppExecutors> create() {
    return INSTANCE;
  }
}
