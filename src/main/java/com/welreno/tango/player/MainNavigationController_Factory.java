package com.welreno.tango.player;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a MainNavigationController for the activity its provider supplies; each get() makes a
 * new one.
 */
public final class MainNavigationController_Factory implements Factory<MainNavigationController> {
  private final Provider<MainActivity> mainActivityProvider;

  public MainNavigationController_Factory(Provider<MainActivity> mainActivityProvider) {
    assert mainActivityProvider != null;
    this.mainActivityProvider = mainActivityProvider;
  }

  @Override
  public MainNavigationController get() {
    return new MainNavigationController(mainActivityProvider.get());
  }

  public static Factory<MainNavigationController> create(
      Provider<MainActivity> mainActivityProvider) {
    return new MainNavigationController_Factory(mainActivityProvider);
  }
}
