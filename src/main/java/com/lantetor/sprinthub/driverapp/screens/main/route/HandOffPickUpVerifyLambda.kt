/*
 * Runs as a no-argument function. It checks that the current stop has an order and that the saved
 * location has both coordinates. If either is missing it shows a toast and stops. Otherwise it
 * shows the loader and requests a hand-off validation code, passing itself to the result callback
 * so the fragment and context stay reachable.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateHandOffValidationCode
import com.lantetor.sprinthub.driverapp.models.request.GenerateHandoffValidationCodeReq
import com.lantetor.sprinthub.driverapp.utils.Loader

/**
 * Generates the hand-off validation code for the first order of the current stop at the driver's
 * location; HandOffPickUpVerifyResultLambda handles the answer.
 */
class HandOffPickUpVerifyLambda(val fragment: RouteFragment, val context: Context) : () -> Unit {
    override fun invoke() {
        // Only the first order's id is sent; a null or empty order list ends the call here with a
        // toast.
        val orderId = RouteFragment.destination?.orders?.firstOrNull()?.id
            ?: return fragment.showToast(context.getString(R.string.destination_orders_not_found))
        val location = fragment.loginPref.currentLocation
        val latitude = location?.latitude
        val longitude = location?.longitude
        // A missing location and a location without coordinates take the same exit.
        if (latitude == null || longitude == null) {
            return fragment.showToast(context.getString(R.string.current_location_not_found))
        }
        // The loader is shown only once every check has passed, so the early returns never leave
        // it on screen.
        Loader.showLoading(context, context.getString(R.string.loading))
        GenerateHandOffValidationCode.execute(
            context,
            GenerateHandoffValidationCodeReq(orderId, latitude, longitude),
            HandOffPickUpVerifyResultLambda(this)
        )
    }
}
