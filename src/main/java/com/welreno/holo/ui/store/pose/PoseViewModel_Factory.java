/*
 * Builds PoseViewModel instances on demand: each get() fetches a PoseRepository from the provider,
 * passes it to the constructor, then runs the members injector on the new object before returning
 * it. create() is a static shortcut to the constructor.
 */
package com.welreno.holo.ui.store.pose;

import com.welreno.holo.data.repository.PoseRepository;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PoseViewModel_Factory implements Factory<PoseViewModel> {
  private final MembersInjector<PoseViewModel> poseViewModelMembersInjector;
  private final Provider<PoseRepository> poseRepositoryProvider;

  public PoseViewModel_Factory(
      MembersInjector<PoseViewModel> poseViewModelMembersInjector,
      Provider<PoseRepository> poseRepositoryProvider) {
    // These null checks only run when the JVM has assertions enabled.
    assert poseViewModelMembersInjector != null;
    this.poseViewModelMembersInjector = poseViewModelMembersInjector;
    assert poseRepositoryProvider != null;
    this.poseRepositoryProvider = poseRepositoryProvider;
  }

  @Override
  public PoseViewModel get() {
    // Nothing is cached here, so each call builds a new view model and asks the provider again.
    return MembersInjectors.injectMembers(
        poseViewModelMembersInjector, new PoseViewModel(poseRepositoryProvider.get()));
  }

  public static Factory<PoseViewModel> create(
      MembersInjector<PoseViewModel> poseViewModelMembersInjector,
      Provider<PoseRepository> poseRepositoryProvider) {
    return new PoseViewModel_Factory(poseViewModelMembersInjector, poseRepositoryProvider);
  }
}
