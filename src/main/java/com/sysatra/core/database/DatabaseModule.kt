/*
 * Supplies the app-wide Room database as one singleton built on the application context.
 */
package com.sysatra.core.database

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context,
    ): SysaTraDatabase {
        // The listed migrations run first. When no path reaches the current schema version, Room
        // drops and recreates the tables, and the stored data is lost.
        return Room.databaseBuilder(
            context,
            SysaTraDatabase::class.java,
            "sysatra.db",
        )
            .addMigrations(*SysaTraMigrations.ALL)
            .fallbackToDestructiveMigration()
            .build()
    }
}
