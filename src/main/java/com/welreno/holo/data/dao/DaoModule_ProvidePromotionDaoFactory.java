package com.welreno.holo.data.dao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Provides PromotionDao from the module on each get(); a null from the module throws here rather
 * than reaching the consumer.
 */
public final class DaoModule_ProvidePromotionDaoFactory implements Factory<PromotionDao> {
  private final DaoModule module;

  public DaoModule_ProvidePromotionDaoFactory(DaoModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public PromotionDao get() {
    return Preconditions.checkNotNull(
        module.providePromotionDao(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PromotionDao> create(DaoModule module) {
    return new DaoModule_ProvidePromotionDaoFactory(module);
  }
}
