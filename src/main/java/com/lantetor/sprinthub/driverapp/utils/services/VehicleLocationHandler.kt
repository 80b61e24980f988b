package com.lantetor.sprinthub.driverapp.utils.services

import android.content.Context
import android.location.Location
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateVehicleLocationReq
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Handles logic for sending vehicle location updates along with cache management.
 * This includes offline caching, batching, and adding order status updates.
 */
class VehicleLocationHandler(
    private val service: LocationUpdatesService,
    private val current: Location,
    private val mileage: Float,
    private val context: Context
) : Function2<RouteEnt?, ProfileEnt?, Unit> {

    override fun invoke(route: RouteEnt?, profile: ProfileEnt?) {
        val vehicle = profile?.vehicle

        // Nothing is logged unless the route has a departure, the driver is clocked in and a
        // vehicle is set; otherwise the fix is dropped.
        if (route?.departure != null && profile != null && profile.isClockedIn && vehicle != null) {
            val timeZone = service.getString(R.string.default_timezone)
            val dateFormat = service.getString(R.string.default_date_pattern)
            // The timestamp uses the pattern and zone from resources, so batched and single logs
            // share one format.
            val formattedDate = DateUtils.getDate(dateFormat, timeZone)

            val geoCode = Geocode(latitude = current.latitude, longitude = current.longitude)

            // If cache sending is disabled and batching is allowed, batch the vehicle log
            if (!service.isSendCacheDataEnabled && service.isBatchRequestEnabled) {
                // The batch path holds logs in memory and writes nothing to the local cache.
                service.writeLog("VEHICLE LOG", "ADD LOG TO BATCH")

                // Add vehicle location to batch list
                service.vehicleLocationList.add(
                    CreateVehicleLocationReq(
                        geocode = geoCode,
                        speed = current.speed,
                        time = formattedDate,
                        vehicleId = vehicle.id,
                        routeId = vehicle.activeRouteId,
                        distance = mileage.roundToInt()
                    )
                )

                // Set status to "In Transit" and append order items to batch list
                service.setBatchStatusInTransit(
                    edition = profile.edition,
                    orderStatusTypes = profile.orderStatusType.items,
                    geocode = geoCode,
                    time = formattedDate
                ) { setStatusForOrdersItem ->
                    setStatusForOrdersItem?.let {
                        // A null status result is skipped, so this list can grow more slowly than
                        // the location list.
                        service.setStatusForOrdersItemList.add(it)
                    }
                }

                // Logging current list size for debugging
                service.writeLog("VEHICLE LOG", "NEW SIZE : ${service.vehicleLocationList.size}")

                // If 20 or more items in the list, send them to the server
                if (service.vehicleLocationList.size >= 20) {
                    // The check is >= rather than ==, so if a send leaves the list at or above 20,
                    // each later fix triggers another send.
                    service.writeLog("VEHICLE LOG", "Reached 20 logs, upload vehicle log")

                    // Send the batch
                    service.sendBatchRequest(context) {
                        service.writeLog("VEHICLE LOG", "Uploaded vehicle location batch")
                    }
                }
            } else {
                // If cache sending is enabled or batching is not allowed, send log as single item

                service.writeLog("VEHICLE LOG", "CREATE SINGLE LOG")

                // Save vehicle location to cache (offline)
                val cacheVehicleLog = CreateVehicleLocationReq(
                    geocode = geoCode,
                    speed = current.speed,
                    time = formattedDate,
                    vehicleId = vehicle.id,
                    routeId = vehicle.activeRouteId,
                    distance = mileage.roundToInt()
                ).saveRequest(context)

                // Set status to "In Transit" and save as cache
                service.setStatusInTransit(
                    edition = profile.edition,
                    orderStatusTypes = profile.orderStatusType.items,
                    geocode = geoCode,
                    time = formattedDate
                ) { cacheSetStatus ->
                    // Save all cache items to local DB in background thread
                    GlobalScope.launch {
                        // The location and the status are saved together with listOfNotNull, so a
                        // null status still lets the location be saved. This runs on GlobalScope,
                        // so the write is not tied to this handler's lifetime.
                        service.driveDb.driveDao().setCacheListWithUserId(
                            listOfNotNull(cacheVehicleLog, cacheSetStatus),
                            context
                        )
                    }
                }
            }
        }
    }
}
