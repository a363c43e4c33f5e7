/*
 * Makes a fresh TagRepository every time get() is called, built from the values that its
 * executors, TagDao and TagRestService providers return at that moment. Construction is lazy: the
 * constructor and create() only store providers, so no repository or dependency exists until the
 * first get().
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.TagRestService;
import com.welreno.holo.data.dao.TagDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TagRepository_Factory implements Factory<TagRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<TagDao> tagDaoProvider;

  private final Provider<TagRestService> tagRestServiceProvider;

  public TagRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<TagDao> tagDaoProvider,
      Provider<TagRestService> tagRestServiceProvider) {
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert tagDaoProvider != null;
    this.tagDaoProvider = tagDaoProvider;
    assert tagRestServiceProvider != null;
    this.tagRestServiceProvider = tagRestServiceProvider;
  }

  @Override
  public TagRepository get() {
    // Each get() makes three provider calls, so any caching has to happen inside those providers
    // or in a wrapper around this factory.
    return new TagRepository(
        appExecutorsProvider.get(), tagDaoProvider.get(), tagRestServiceProvider.get());
  }

  public static Factory<TagRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<TagDao> tagDaoProvider,
      Provider<TagRestService> tagRestServiceProvider) {
    return new TagRepository_Factory(appExecutorsProvider, tagDaoProvider, tagRestServiceProvider);
  }
}
