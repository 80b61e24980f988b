/*
 * Reacts to each new route-with-stops value: with no stops it only refreshes the route name.
 * Otherwise it stores the route in RouteFragment's shared state, runs the departure, pickup and
 * destination checks, and rebuilds the stop list, which StopsUpdateCallback hands back to the
 * fragment.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.lifecycle.Observer
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations

class StopsObserver(val fragment: RouteFragment): Observer<RouteToDestinations> {
    override fun onChanged(result: RouteToDestinations?) {
        // Nothing happens while the fragment is not attached to an activity.
        fragment.activity?.let { activity ->
            val route = result?.stops
            if (route == null) {
                with(fragment) { activity.updateRouteName() }
            } else {
                fragment.writeLog.invoke("RouteFragment", "raw list. ${route.destinations.map { destination -> destination.orders.map { order -> "${order.id}: ${order.status.code}" } }}")
                RouteFragment.route = route
                fragment.checkDeparture()
                fragment.checkPickupCompleted()
                fragment.checkRouteDestinations()
                // The confirmation and cancellation check runs only for the edition whose name
                // matches that string resource.
                if (RouteFragment.profile?.edition == fragment.requireContext().getString(R.string.edition_antech)) {
                    fragment.checkForConfirmationAndCancelled()
                }
                with(fragment) { activity.updateRouteOrderType() }
                with(fragment) { activity.updateRouteName(route.routeName(activity.applicationContext, RouteFragment.profile?.edition == activity.getString(R.string.edition_antech))) }
                with(fragment) { activity.processList(false, StopsUpdateCallback(activity, this@StopsObserver, result)) }
            }
        }
    }
}
