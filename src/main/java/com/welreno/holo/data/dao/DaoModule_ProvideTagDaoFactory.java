package com.welreno.holo.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides TagDao from the module on each get(); the module method must never return null or get()
 * throws.
 */
public final class DaoModule_ProvideTagDaoFactory implements Factory<TagDao> {
  private final DaoModule module;

  public DaoModule_ProvideTagDaoFactory(DaoModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public TagDao get() {
    return Preconditions.checkNotNull(
        module.provideTagDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TagDao> create(DaoModule module) {
    return new DaoModule_ProvideTagDaoFactory(module);
  }
}
