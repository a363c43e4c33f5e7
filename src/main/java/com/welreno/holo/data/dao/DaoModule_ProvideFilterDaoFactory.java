/*
 * Supplies FilterDao instances to Dagger: each get() call asks the held DaoModule's
 * provideFilterDao and fails with the given message if it returns null, and create() builds the
 * factory.
 */
package com.welreno.holo.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DaoModule_ProvideFilterDaoFactory implements Factory<FilterDao> {
  private final DaoModule module;

  public DaoModule_ProvideFilterDaoFactory(DaoModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public FilterDao get() {
    return Preconditions.checkNotNull(
        module.provideFilterDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FilterDao> create(DaoModule module) {
    return new DaoModule_ProvideFilterDaoFactory(module);
  }
}
