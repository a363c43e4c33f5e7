/*
 * Turns three providers into UserRepository instances: get() reads AppExecutors, UserDao and
 * UserRestService from them and calls the constructor with those values in that order. Each call
 * yields a new repository. Because the constructor and create() only store the providers, an error
 * while building any dependency appears at get(), not at setup.
 */
package com.welreno.holo.data.repository;

import com.welreno.holo.data.AppExecutors;
import com.welreno.holo.data.api.UserRestService;
import com.welreno.holo.data.dao.UserDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserRepository_Factory implements Factory<UserRepository> {
  private final Provider<AppExecutors> appExecutorsProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<UserRestService> userRestServiceProvider;

  public UserRepository_Factory(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<UserDao> userDaoProvider,
      Provider<UserRestService> userRestServiceProvider) {
    // These checks run only with assertions enabled; otherwise a null provider passes here and
    // throws on the first get().
    assert appExecutorsProvider != null;
    this.appExecutorsProvider = appExecutorsProvider;
    assert userDaoProvider != null;
    this.userDaoProvider = userDaoProvider;
    assert userRestServiceProvider != null;
    this.userRestServiceProvider = userRestServiceProvider;
  }

  @Override
  public UserRepository get() {
    return new UserRepository(
        appExecutorsProvider.get(), userDaoProvider.get(), userRestServiceProvider.get());
  }

  public static Factory<UserRepository> create(
      Provider<AppExecutors> appExecutorsProvider,
      Provider<UserDao> userDaoProvider,
      Provider<UserRestService> userRestServiceProvider) {
    return new UserRepository_Factory(appExecutorsProvider, userDaoProvider, userRestServiceProvider);
  }
}
