/*
 * Hands ViewModelProvider a DriveViewModel built on the repository this factory was created with.
 */
package com.lantetor.sprinthub.driverapp.models.db.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lantetor.sprinthub.driverapp.models.db.DriveRepository
import com.lantetor.sprinthub.driverapp.models.db.DriveViewModel

/**
 * Builds the DriveViewModel over the shared repository.
 */
class DriveViewModelFactory(private val repository: DriveRepository) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass; the cast holds only when DriveViewModel is the requested class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DriveViewModel(repository) as T
}
