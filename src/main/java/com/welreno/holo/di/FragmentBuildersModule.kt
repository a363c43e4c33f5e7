/*
 * Declares Dagger-generated Android injectors for two fragments. MainActivityModule installs this
 * module under the MainActivity injector, so these fragments can reach activity bindings.
 */
package com.welreno.holo.di

import com.welreno.holo.ui.store.HoloStoreFragment
import com.welreno.holo.ui.user.ForgotPasswordFragment

import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class FragmentBuildersModule {

    @ContributesAndroidInjector
    abstract fun contributeForgotPasswordFragment(): ForgotPasswordFragment

    @ContributesAndroidInjector
    abstract fun contributeHoloStoreFragment(): HoloStoreFragment
}
