/*
 * Declares the Room database with its entity tables and registers Converters for the fields Room
 * cannot store directly. The companion builds the database from a Context, and DriveInjector takes
 * driveDao from it to create the repository.
 */
package com.lantetor.sprinthub.driverapp.models.db.utils

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lantetor.sprinthub.driverapp.models.db.DriveDao
import com.lantetor.sprinthub.driverapp.models.local.*
import com.lantetor.sprinthub.driverapp.utils.SingletonHolder

@Database(
    entities = [
        ProfileEnt::class,
        ContactEnt::class,
        RouteEnt::class,
        DestinationEnt::class,
        OrderEnt::class,
        OrderTagsEnt::class,
        OrderPackagesEnt::class,
        OrderPickedUpTimeEnt::class,
        ItemsDetailsEnt::class,
        CachingRequestEnt::class,
        DeliveryNotesEnt::class,
        NetworkStatusEnt::class,
        VehicleChecklistEnt::class,
        IncidentTypeEnt::class,
        CachedRequestSettingsEnt::class,
        TextToSpeechSettingsEnt::class,
        LoggerEnt::class
    ], version = 166, exportSchema = false
)
@TypeConverters(
    Converters::class
)
abstract class DriveDb: RoomDatabase() {
    abstract fun driveDao(): DriveDao

    companion object : SingletonHolder<DriveDb, Context>({
        /**
         * Building from the application context keeps the database from holding a caller's
         * Activity. fallbackToDestructiveMigration makes Room drop and recreate all tables, losing
         * stored rows, when the version changes without a migration.
         */
        Room.databaseBuilder(it.applicationContext, DriveDb::class.java, "Sample.db")
            .fallbackToDestructiveMigration()
            .build()
    })
}
