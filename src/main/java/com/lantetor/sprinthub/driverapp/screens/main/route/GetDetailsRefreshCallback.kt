/*
 * Refreshes the stop list. It first redraws from the current data, then reloads stops from local
 * storage. When that returns a list, it clears the forced-refresh message and fetches stops,
 * passing null in place of an empty list.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops

class GetDetailsRefreshCallback(private val fragment: RouteFragment) : () -> Unit {

    override fun invoke() {
        fragment.setStops()
        fragment.context?.let { context ->
            GetStops.refreshLocal(context) {
                it?.let {
                    fragment.getStopsPref.forceRefreshMessage = null
                    fragment.activity?.let { activity -> fragment.getStops(activity, if (it.isNotEmpty()) it else null) }
                }
            }
        }
    }
}
