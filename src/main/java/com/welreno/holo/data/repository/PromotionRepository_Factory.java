/*
 * Produces PromotionRepository objects on demand from an AppExecutors, a PromotionDao and a
 * PromotionRestService, each fetched from its provider at the moment get() runs. The constructor
 * only records the three providers, so nothing is built until get() is called. create() returns
 * the same object typed as the Factory interface.
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.PromotionRestService;
import com.welreno.holo.data.dao.PromotionDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PromotionRepository_Factory implements Factory<PromotionRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<PromotionDao> promotionDaoProvider;

  private final Provider<PromotionRestService> promotionRestServiceProvider;

  public PromotionRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<PromotionDao> promotionDaoProvider,
      Provider<PromotionRestService> promotionRestServiceProvider) {
    // Assert statements are skipped unless assertions are enabled, so in a normal run these checks
    // do not stop a null provider.
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert promotionDaoProvider != null;
    this.promotionDaoProvider = promotionDaoProvider;
    assert promotionRestServiceProvider != null;
    this.promotionRestServiceProvider = promotionRestServiceProvider;
  }

  @Override
  public PromotionRepository get() {
    return new PromotionRepository(
        appExecutorsProvider.get(), promotionDaoProvider.get(), promotionRestServiceProvider.get());
  }

  public static Factory<PromotionRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<PromotionDao> promotionDaoProvider,
      Provider<PromotionRestService> promotionRestServiceProvider) {
    return new PromotionRepository_Factory(
        appExecutorsProvider, promotionDaoProvider, promotionRestServiceProvider);
  }
}
