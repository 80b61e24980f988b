/*
 * Callback for the locally stored route that is read after a failed server fetch. It shows the
 * route-failed toast when nothing is stored. When a route is stored, it shows the same toast only
 * if the device reports a network connection.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.utils.NetworkUtils

class GetStopsFailureLambda(
    val outer: GetStopsResultLambda,
    val context: Context
) : (RouteEnt?) -> Unit {
    override fun invoke(resultFailure: RouteEnt?) {
        when (resultFailure) {
            null -> outer.fragment.showToast(
                outer.activity.getString(R.string.get_route_failed)
            )
            else -> if (NetworkUtils.isConnected(context)) {
                outer.fragment.showToast(
                    outer.activity.getString(R.string.get_route_failed)
                )
            }
        }
    }
}
