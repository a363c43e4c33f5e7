/*
 * Creates a PoseRepository on each get() call from the current values of three providers for
 * executors, DAO and REST service. DaggerAppComponent wraps this factory in DoubleCheck, so there
 * the constructor runs once and later calls reuse that repository.
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.PoseRestService;
import com.welreno.holo.data.dao.PoseDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PoseRepository_Factory implements Factory<PoseRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<PoseDao> poseDaoProvider;

  private final Provider<PoseRestService> poseRestServiceProvider;

  public PoseRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<PoseDao> poseDaoProvider,
      Provider<PoseRestService> poseRestServiceProvider) {
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert poseDaoProvider != null;
    this.poseDaoProvider = poseDaoProvider;
    assert poseRestServiceProvider != null;
    this.poseRestServiceProvider = poseRestServiceProvider;
  }

  @Override
  public PoseRepository get() {
    // Each provider is queried afresh here, so a provider that does not cache its value yields a
    // new DAO or service for each repository.
    return new PoseRepository(
        appExecutorsProvider.get(), poseDaoProvider.get(), poseRestServiceProvider.get());
  }

  public static Factory<PoseRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<PoseDao> poseDaoProvider,
      Provider<PoseRestService> poseRestServiceProvider) {
    return new PoseRepository_Factory(appExecutorsProvider, poseDaoProvider, poseRestServiceProvider);
  }
}
