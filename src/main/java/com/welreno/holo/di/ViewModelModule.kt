/*
 * Adds each view model to a Dagger multibound map, keyed by its class through ViewModelKey, and
 * binds HoloViewModelFactory as the app's ViewModelProvider.Factory.
 */
package com.welreno.holo.di

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.welreno.holo.ui.store.pose.PoseViewModel
import com.welreno.holo.ui.user.ForgotPasswordViewModel
import com.welreno.holo.viewmodel.HoloViewModelFactory

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class ViewModelModule {

    @Binds
    @IntoMap
    @ViewModelKey(ForgotPasswordViewModel::class)
    abstract fun bindForgotPasswordViewModel(viewModel: ForgotPasswordViewModel): ViewModel


    @Binds
    @IntoMap
    @ViewModelKey(PoseViewModel::class)
    abstract fun bindStorePoseViewModel(viewModel: PoseViewModel): ViewModel

    @Binds
    abstract fun bindViewModelFactory(factory: HoloViewModelFactory): ViewModelProvider.Factory
}
