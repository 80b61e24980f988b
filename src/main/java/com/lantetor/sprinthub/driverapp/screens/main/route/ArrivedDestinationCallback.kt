/*
 * Reports arrival at one destination of a route once invoked: it stamps the current UTC time,
 * shows a loader and sends the arrival request, leaving the response to ArriveResultHandler.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.ArriveAtDestination
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.ArriveAtDestinationReq
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Loader

class ArrivedDestinationCallback(val fragment: RouteFragment, val route: RouteEnt, val destinationId: Int, val callback: () -> Unit): (Boolean?) -> Unit {
    override fun invoke(result: Boolean?) {
        // The Boolean passed in plays no part, and nothing is sent when the fragment has no
        // context.
        fragment.context?.let {
            val arriveAtUtc = DateUtils.currentUtc(it)
            val arriveAtReq = ArriveAtDestinationReq(route.id, destinationId, arriveAtUtc)
            Loader.showLoading(it, it.getString(R.string.arriving_at_destination))
            ArriveAtDestination.execute(it, arriveAtReq, ArriveResultHandler(it, fragment, callback))
        }
    }
}
