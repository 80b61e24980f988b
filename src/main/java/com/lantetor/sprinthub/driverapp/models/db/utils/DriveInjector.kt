/*
 * Builds the ViewModel factory by getting the database, then its DAO, then the shared
 * DriveRepository, in that order.
 */
package com.lantetor.sprinthub.driverapp.models.db.utils

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.db.DriveRepository

object DriveInjector {

    fun provideViewModelFactory(c: Context): DriveViewModelFactory {
        val repository = DriveRepository.getInstance(DriveDb.getInstance(c).driveDao())
        return DriveViewModelFactory(repository)
    }

}
