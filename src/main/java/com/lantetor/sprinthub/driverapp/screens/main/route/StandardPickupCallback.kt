/*
 * On proceed, marks the stop arrived through RouteFragment and hands on to PickupArrivedCallback;
 * otherwise it only hides the loader.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.utils.Loader

class StandardPickupCallback(val routeFragment: RouteFragment, val destination: DestinationEnt?): (Boolean) -> Unit {
    /**
     * Taken at construction, so PickupArrivedCallback can tell whether the screen changed in the
     * meantime.
     */
    val currentDestinationId = routeFragment.currentScreen().second

    override fun invoke(proceed: Boolean) {
        if (proceed) {
            routeFragment.context?.let { safeContext ->
                with(routeFragment) { safeContext.setArrived(true, PickupArrivedCallback(this@StandardPickupCallback)) }
            }
        } else {
            Loader.hideLoading()
        }
    }
}
