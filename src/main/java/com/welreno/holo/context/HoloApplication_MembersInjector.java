package com.welreno.holo.context;

import android.app.Activity;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

/**
 * Sets the injected activity injector on the HoloApplication instance.
 */
public final class HoloApplication_MembersInjector implements MembersInjector<HoloApplication> {
  private final Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider;

  public HoloApplication_MembersInjector(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider) {
    assert dispatchingAndroidInjectorProvider != null;
    this.dispatchingAndroidInjectorProvider = dispatchingAndroidInjectorProvider;
  }

  public static MembersInjector<HoloApplication> create(
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider) {
    return new HoloApplication_MembersInjector(dispatchingAndroidInjectorProvider);
  }

  @Override
  public void injectMembers(HoloApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
  }

  public static void injectDispatchingAndroidInjector(
      HoloApplication instance,
      Provider<DispatchingAndroidInjector<Activity>> dispatchingAndroidInjectorProvider) {
    instance.dispatchingAndroidInjector = dispatchingAndroidInjectorProvider.get();
  }
}
