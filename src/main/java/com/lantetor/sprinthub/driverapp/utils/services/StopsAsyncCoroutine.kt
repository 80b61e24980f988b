/*
 * Finds which stop on the stored route the driver is serving, then reports it. It loads the ids of
 * stored orders, the local profile and the local stops, in that order. The result is the first
 * destination that shares an order id with the stored orders. If the application context is null,
 * the callback is never invoked.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt

internal class StopsAsyncCoroutine(
    val service: LocationUpdatesService,
    val callback: (DestinationEnt?) -> Unit
) {
    suspend fun invokeSuspend() {
        //get the ids of all stored orders
        val orderIds = DriveDb.getInstance(service.applicationContext).driveDao().selectOrders()?.map { order -> order.id } ?: listOf()
        val context = service.applicationContext
        context?.let { appContext ->
            //get the profile
            GetProfile.local(appContext) { profile ->
                //get the stops
                GetStops.local(appContext) { route ->
                    val destination = when {
                        // Routes without a departure yield null. For example, a destination with
                        // order ids [5, 7] and stored ids [7] intersects on {7}, so it is picked.
                        route?.departure != null -> route.destinations.firstOrNull { dest ->
                            dest.orders.map { order -> order.id }.intersect(orderIds).isNotEmpty()
                        }
                        else -> null
                    }
                    // The profile's edition is passed to getTitle, and the log entry still runs
                    // when the destination is null.
                    service.writeLog("LocationUpdatesService", "Create Vehicle log for ${destination?.contact?.getTitle(appContext, profile?.edition)}")
                    callback(destination)
                }
            }
        }
    }
}
