/*
 * Receives the processed destination list, which may hold null entries, and passes it to the
 * owning fragment's updateList extension on the activity captured at creation.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.FragmentActivity
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations

class StopsUpdateCallback(
        private val activity: FragmentActivity,
        private val owner: StopsObserver,
        private val resultStops: RouteToDestinations
): (ArrayList<DestinationEnt?>) -> Unit {
    override fun invoke(result: ArrayList<DestinationEnt?>) {
        with(owner.fragment) { this@StopsUpdateCallback.activity.updateList(result) }
    }
}
