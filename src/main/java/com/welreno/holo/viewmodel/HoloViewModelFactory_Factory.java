/*
 * Supplies HoloViewModelFactory instances as a Dagger Factory. Each get() call builds a new
 * factory from a fresh get() on the stored provider, which maps each ViewModel class to its
 * provider. create is a static shortcut for the constructor.
 */
package com.welreno.holo.viewmodel;

import android.arch.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class HoloViewModelFactory_Factory implements Factory<HoloViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  public HoloViewModelFactory_Factory(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {  
    // This check runs only when assertions are enabled.
    assert viewModelsProvider != null;
    this.viewModelsProvider = viewModelsProvider;
  }

  @Override
  public HoloViewModelFactory get() {  
    return new HoloViewModelFactory(viewModelsProvider.get());
  }

  public static Factory<HoloViewModelFactory> create(Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {  
    return new HoloViewModelFactory_Factory(viewModelsProvider);
  }
}
