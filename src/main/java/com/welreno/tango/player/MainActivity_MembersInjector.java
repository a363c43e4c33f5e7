package com.welreno.tango.player;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Sets MainActivity's fragment injector and navigation controller.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider;

  private final Provider<MainNavigationController> navigationControllerProvider;

  public MainActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider,
      Provider<MainNavigationController> navigationControllerProvider) {
    assert dispatchingAndroidInjectorProvider != null;
    this.dispatchingAndroidInjectorProvider = dispatchingAndroidInjectorProvider;
    assert navigationControllerProvider != null;
    this.navigationControllerProvider = navigationControllerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider,
      Provider<MainNavigationController> navigationControllerProvider) {
    return new MainActivity_MembersInjector(
        dispatchingAndroidInjectorProvider, navigationControllerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
    instance.navigationController = navigationControllerProvider.get();
  }

  public static void injectDispatchingAndroidInjector(
      MainActivity instance,
      Provider<DispatchingAndroidInjector<Fragment>> dispatchingAndroidInjectorProvider) {
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
  }

  public static void injectNavigationController(
      MainActivity instance, Provider<MainNavigationController> navigationControllerProvider) {
    instance.navigationController = navigationControllerProvider.get();
  }
}
