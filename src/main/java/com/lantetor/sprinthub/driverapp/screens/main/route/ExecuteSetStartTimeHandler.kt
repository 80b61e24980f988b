/*
 * Handles the result of the departure-time request. An OK result stores the departure locally and
 * reports true. Any other result shows the server's error message, or, when there is none, the
 * network-error text followed by the try-again text, and then reports false.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.request.SetStartTimeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExecuteSetStartTimeHandler(
    private val fragment: RouteFragment,
    private val context: Context,
    private val setStartTime: SetStartTimeReq,
    private val callback: (Boolean) -> Unit,
) : (ApiResult<ApiResponse<Any>>) -> Unit {

    override fun invoke(result: ApiResult<ApiResponse<Any>>) {
        if (result.type == ApiResultType.OK) {
            // The database write is launched and not awaited, so callback(true) can run before the
            // departure is stored.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                DriveDb.getInstance(context).driveDao().setDeparture(setStartTime)
            }
            callback(true)
        } else {
            fragment.showToast(
                result.errorMessage ?: (context.getString(R.string.network_error) +
                        " " + context.getString(R.string.try_again))
            )
            callback(false)
        }
    }
}
