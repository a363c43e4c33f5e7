/*
 * Dagger module that only gathers the view-model, DAO and REST bindings.
 */
package com.welreno.holo.di

import com.welreno.holo.data.api.RestModule
import com.welreno.holo.data.dao.DaoModule

import dagger.Module

@Module(includes = [ViewModelModule::class, DaoModule::class, RestModule::class])
class AppModule
