/*
 * Adapts a callback that takes only a route into one that also receives the locally stored
 * profile. If the service has no application context, the route is dropped and the callback
 * receives null for both.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt

internal class LoggingDetailsCallback(
    val service: LocationUpdatesService,
    val callback: (RouteEnt?, ProfileEnt?) -> Unit
) : (RouteEnt?) -> Unit {
    override fun invoke(route: RouteEnt?) {
        val context = service.applicationContext
        // The elvis branch runs when applicationContext is null, so the callback is still called
        // once, with (null, null).
        context?.let { appContext ->
            //get the profile
            GetProfile.local(appContext) { profile ->
                callback(route, profile)
            }
        } ?: callback(null, null)
    }
}
