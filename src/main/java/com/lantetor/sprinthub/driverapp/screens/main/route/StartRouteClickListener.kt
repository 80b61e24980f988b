/*
 * Logs the tap and starts the route, with ArriveGetStopsAction run afterwards to reload the stops.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.view.View

/**
 * The departure tab's start route button: starts the route, then reloads the stops.
 */
class StartRouteClickListener(private val fragment: RouteFragment) {
    fun onClick(v: View?) {
        fragment.writeLog("RouteFragment", "Clicked Start Route")
        // If the fragment has no context, because it is detached, nothing starts.
        fragment.context?.let { fragment.startRoute(it, ArriveGetStopsAction(fragment)) }
    }
}
