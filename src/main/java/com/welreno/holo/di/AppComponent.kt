/*
 * Root singleton Dagger component that combines Android injection, the main-activity injector and
 * app-wide modules. The Application must be bound through the builder before build(), and then
 * inject fills HoloApplication.
 */
package com.welreno.holo.di

import android.app.Application

import com.welreno.holo.context.HoloApplication

import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule

import javax.inject.Singleton

@Singleton
@Component(modules = [
    AndroidInjectionModule::class,
    MainActivityModule::class,
    AppModule::class])
interface AppComponent {
    @Component.Builder
    interface Builder {
        fun build(): AppComponent

        @BindsInstance
        fun application(application: Application): AppComponent.Builder
    }

    fun inject(holoApplication: HoloApplication)
}
