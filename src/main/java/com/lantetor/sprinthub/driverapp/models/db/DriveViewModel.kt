/*
 * Passes the repository's LiveData to the UI layer unchanged, exposing the route as stops and the
 * network status through getNetwork, and every member calls DriveRepository directly.
 */
package com.lantetor.sprinthub.driverapp.models.db

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

class DriveViewModel(private val driveRepository: DriveRepository): ViewModel() {
    val stops get() = driveRepository.route
    val routeDetails get() = driveRepository.routeDetails
    fun getPackagesQuantity(statusCode: Array<String>): LiveData<Int> = driveRepository.getPackagesQuantity(statusCode)
    val profile get() = driveRepository.profile
    fun getCache(userId: Int, priorityNo: Array<Int>) = driveRepository.getCache(userId, priorityNo)

    fun getNetwork() = driveRepository.liveNetworkStatusEnt
}
