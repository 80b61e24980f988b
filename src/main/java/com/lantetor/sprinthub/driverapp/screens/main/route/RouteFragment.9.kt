package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.util.Log
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockOut
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons

/**
 * Screen state lives in the companion object, so it is shared by every instance and outlives any
 * single fragment.
 */
class RouteFragment : BaseFragment() {
    companion object {
        var route: RouteEnt? = null
        var destination: DestinationEnt? = null
        var profile: ProfileEnt? = null
        var packages = arrayListOf<ItemsDetailsEnt>()
        var textToSpeech = arrayListOf<TextToSpeechSettingsEnt>()
        var showIncident = false
    }

    private var list: ExpandableTwoButtons? = null
    lateinit var routeEtaHandler: Handler

    // A "not clocked in" error is treated as a successful clock-out.
    private fun Context.clockOut(success: ((match: Boolean) -> Unit)?) {
        ClockReq(DateUtils.currentUtc(this), DateUtils.getTimeZoneId()).also {
            ClockOut.execute(this, it, { resultClockOut ->
                context?.let { context ->
                    when {
                        resultClockOut.type == ApiResultType.OK -> {
                            success?.invoke(true)
                        }
                        // The error is matched by comparing its exact text to a localized string,
                        // so changing that string resource's wording or translation stops this
                        // match.
                        resultClockOut.errorMessage == context.getString(R.string.time_sheet_error_you_are_not_clocked_in) -> {
                            success?.invoke(true)
                        }
                        else -> {
                            // Without a server message a generic network error is shown instead.
                            showToast(resultClockOut.errorMessage?:context.getString(R.string.network_error))
                            success?.invoke(false)
                        }
                    }
                }
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("RouteFragment","Request Code: " + requestCode + " Permissions: " + permissions +" Result: "+grantResults)

        // Only request code 101 is handled, and only the first grant result is checked.
        if (requestCode == 101) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // routeEtaHandler is lateinit, so it must be assigned before this runs or access
                // throws.
                routeEtaHandler.post(routeEtaRunnable)
            }
        }
    }
}
