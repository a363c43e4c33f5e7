/*
 * Generates a MainActivity injector subcomponent that also carries the fragment injectors from
 * FragmentBuildersModule.
 */
package com.welreno.holo.di

import com.welreno.tango.player.MainActivity

import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class MainActivityModule {

    @ContributesAndroidInjector(modules = [FragmentBuildersModule::class])
    abstract fun contributeMainActivity(): MainActivity

}
