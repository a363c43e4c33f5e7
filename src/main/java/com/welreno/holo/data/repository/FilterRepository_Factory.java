/*
 * Supplies FilterRepository instances: each get() asks the executors, DAO and REST service
 * providers for a value, in that order, and passes them to a new FilterRepository. The providers
 * are fixed at construction, so every repository built here draws from the same sources. Whether
 * those values are shared between repositories depends on the providers themselves.
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.FilterRestService;
import com.welreno.holo.data.dao.FilterDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilterRepository_Factory implements Factory<FilterRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<FilterDao> filterDaoProvider;

  private final Provider<FilterRestService> filterRestServiceProvider;

  public FilterRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<FilterDao> filterDaoProvider,
      Provider<FilterRestService> filterRestServiceProvider) {
    // These asserts guard only when assertions are enabled; with them off, a null provider is kept
    // and surfaces as a NullPointerException in get().
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert filterDaoProvider != null;
    this.filterDaoProvider = filterDaoProvider;
    assert filterRestServiceProvider != null;
    this.filterRestServiceProvider = filterRestServiceProvider;
  }

  @Override
  public FilterRepository get() {
    return new FilterRepository(
        appExecutorsProvider.get(), filterDaoProvider.get(), filterRestServiceProvider.get());
  }

  public static Factory<FilterRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<FilterDao> filterDaoProvider,
      Provider<FilterRestService> filterRestServiceProvider) {
    return new FilterRepository_Factory(appExecutorsProvider, filterDaoProvider, filterRestServiceProvider);
  }
}
