package com.welreno.holo.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides PoseDao from the module on each get(); a null from the module fails immediately instead
 * of being injected.
 */
public final class DaoModule_ProvidePoseDaoFactory implements Factory<PoseDao> {
  private final DaoModule module;

  public DaoModule_ProvidePoseDaoFactory(DaoModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PoseDao get() {
    return Preconditions.checkNotNull(
        module.providePoseDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PoseDao> create(DaoModule module) {
    return new DaoModule_ProvidePoseDaoFactory(module);
  }
}
