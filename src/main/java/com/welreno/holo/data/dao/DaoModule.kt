/*
 * Dagger module that hands out one singleton of each DAO; no DAO takes constructor arguments, so
 * each provider simply builds one, and they all query the same default Realm.
 */
package com.welreno.holo.data.dao

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DaoModule {

    @Provides
    @Singleton
    fun providePoseDao(): PoseDao {
        return PoseDao()
    }

    @Provides
    @Singleton
    fun providePromotionDao(): PromotionDao {
        return PromotionDao()
    }

    @Provides
    @Singleton
    fun provideFilterDao(): FilterDao {
        return FilterDao()
    }

    @Provides
    @Singleton
    fun provideTagDao(): TagDao {
        return TagDao()
    }

    @Provides
    @Singleton
    fun provideUserDao(): UserDao {
        return UserDao()
    }
}
