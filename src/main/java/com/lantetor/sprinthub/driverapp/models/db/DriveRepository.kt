/*
 * Gives the UI read-only LiveData for the route, route details, profile, package counts, cached
 * requests and network status, each taken directly from the DAO held by a single shared instance.
 * Callers reach that instance through getInstance, and DriveViewModel reads everything from it.
 */
package com.lantetor.sprinthub.driverapp.models.db

import androidx.lifecycle.LiveData
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt
import com.lantetor.sprinthub.driverapp.models.local.NetworkStatusEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations

class DriveRepository private constructor(private val driveDao: DriveDao) {
    /**
     * Each read of these properties calls the DAO again, because the repository keeps no LiveData
     * of its own.
     */
    val route : LiveData<RouteToDestinations> get() = driveDao.selectRouteLive()
    val routeDetails: LiveData<RouteEnt> get() = driveDao.selectRouteDetailsLive()
    val profile: LiveData<ProfileEnt> get() = driveDao.selectProfileEntLive()
    fun getPackagesQuantity(statusCode: Array<String>): LiveData<Int> {
        return driveDao.getPackagesQuantity(statusCode)
    }
    fun getCache(userId: Int, priorityNo: Array<Int>): LiveData<List<CachingRequestEnt>> {
        return driveDao.getCacheLiveList(userId, priorityNo)
    }

    val liveNetworkStatusEnt: LiveData<NetworkStatusEnt>
        get() {
            return driveDao.liveNetworkStatusEnt
        }


    companion object {
        @Volatile private var instance: DriveRepository? = null

        fun getInstance(driveDao: DriveDao) =
            instance ?: synchronized(this) {
                instance ?: DriveRepository(driveDao).also { instance = it }
            }
    }
}
