/*
 * Fills PoseRecyclerFragment's viewModelFactory field from a Provider. injectMembers throws a
 * NullPointerException for a null fragment and otherwise asks the provider for a factory on each
 * call, while the static injectViewModelFactory makes the same assignment without that check.
 */
package com.welreno.holo.ui.store.pose;

import android.arch.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PoseRecyclerFragment_MembersInjector implements MembersInjector<PoseRecyclerFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public PoseRecyclerFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {  
    // Checked only when the JVM runs with assertions enabled.
    assert viewModelFactoryProvider != null;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<PoseRecyclerFragment> create(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {  
      return new PoseRecyclerFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(PoseRecyclerFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.viewModelFactory = viewModelFactoryProvider.get();
  }

  public static void injectViewModelFactory(PoseRecyclerFragment instance, Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {  
    instance.viewModelFactory = viewModelFactoryProvider.get();
  }
}
