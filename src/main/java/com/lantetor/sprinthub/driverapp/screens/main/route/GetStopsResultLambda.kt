/*
 * Processes the server's stops response for the route screen, and does nothing once the fragment
 * has no context. A successful result is mapped to a RouteEnt and its route type is saved to
 * preferences; a mapped route is then stored locally, and GetStopsLoaderLambda hides the loader
 * afterwards. A failure hides the loader and logs the error, then either switches screens for
 * known error texts or falls back to the locally stored route. After both outcomes, a completed
 * delivery may update the order type and queue a spoken message.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.FragmentActivity
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableTwoButtons
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView

class GetStopsResultLambda(
    val fragment: RouteFragment,
    val activity: FragmentActivity,
    val message: String
) : (ApiResult<ApiResponse<GetStopsRes>>) -> Unit {
    override fun invoke(resultServer: ApiResult<ApiResponse<GetStopsRes>>) {
        fragment.context?.let { contextFragment ->
            when (resultServer.type) {
                ApiResultType.OK -> {
                    // This is null when the body or its result is null, and the null branch below
                    // treats that as a data format error.
                    val mappedResult: RouteEnt? = resultServer.data?.result?.toRouteEnt(contextFragment)

                    // This runs even when mapping gave null, so routeType is then cleared to null.
                    fragment.getStopsPref.routeType = mappedResult?.routeType?.routeTypeCode
                    // A successful fetch stops auto-logoff while its view is not GONE. The safe
                    // cast skips this when the host activity is not MainActivity.
                    if (activity.findViewById<View>(R.id.autoLogOffView).visibility != View.GONE) {
                        (fragment.activity as? MainActivity)?.stopAutoLogoff()
                    }

                    when (mappedResult) {
                        null -> {
                            // Clears the list adapter so the error toast is not shown beside old
                            // stops.
                            activity.findViewById<ExpandableListView>(R.id.routeList)?.setAdapter(null as ExpandableTwoButtons?)
                            Loader.hideLoading()
                            fragment.showToast(
                                activity.getString(R.string.data_format_error)
                            )
                        }
                        else -> {
                            // The loader is left visible here until the local save finishes and
                            // GetStopsLoaderLambda hides it.
                            GetStops.setLocal(contextFragment, mappedResult, GetStopsLoaderLambda)
                        }
                    }
                }
                else -> {
                    Loader.hideLoading()
                    fragment.writeLog.invoke("RouteFragment", "Get Stops Error: " + resultServer.errorMessage)
                    // The error text is compared with localized resources, so only an exact match
                    // opens the no-route or no-vehicle screens.
                    when (resultServer.errorMessage) {
                        activity.getString(R.string.route_error_no_route) -> fragment.showChangeRoute(contextFragment)
                        activity.getString(R.string.route_error_no_vehicle) -> fragment.activity?.let { with(fragment) { it.showNoVehicle() } }
                        else -> {
                            fragment.writeLog.invoke("RouteFragment", "forceLogoutFlag : ${fragment.loginPref.forceLogoutFlag}")
                            // While a forced logout is flagged, the local fallback is skipped and
                            // nothing more is shown.
                            if (!fragment.loginPref.forceLogoutFlag) {
                                // Reads the stored route, and GetStopsFailureLambda decides from
                                // what it finds whether to toast.
                                GetStops.local(contextFragment, GetStopsFailureLambda(this, contextFragment))
                            }
                        }
                    }
                }
            }
            // Runs after both the success and failure branches.
            run {
                if (fragment.getStopsPref.deliveryCompleted) {
                    // updateRouteOrderType runs before the check below can clear
                    // deliveryCompleted.
                    with(fragment) { this@GetStopsResultLambda.activity.updateRouteOrderType() }
                }
                if (fragment.getStopsPref.deliveryCompleted) {
                    val routeListLoader = activity.findViewById<View>(R.id.routeListLoader)

                    // A missing loader view counts as not visible. While the loader is visible the
                    // flag is kept, so a later result can still announce.
                    if (routeListLoader == null || routeListLoader.visibility != View.VISIBLE) {
                        fragment.getStopsPref.deliveryCompleted = false
                        // Voice feedback follows only fetches started with the pending-route or
                        // new-route message.
                        if (message == activity.getString(R.string.getting_pending_route) ||
                            message == activity.getString(R.string.getting_new_route)
                        ) {
                            // Picks the spoken text in order: the has-route phrase on success,
                            // then the on-screen no-route title and subtitle joined by
                            // str_space_str, then the plain delivery-completed phrase. A null text
                            // queues nothing.
                            when {
                                resultServer.type == ApiResultType.OK -> {
                                    VoiceNotificationType.DELIVERY_COMPLETED_HAS_ROUTE.data.getDynamicContent(RouteFragment.textToSpeech)
                                }
                                activity.findViewById<View>(R.id.routeListNoRouteLaboratory)?.visibility == View.VISIBLE -> {
                                    String.format(
                                        activity.getString(R.string.str_space_str),
                                        activity.findViewById<TextView>(R.id.noRouteTitle)?.text,
                                        activity.findViewById<TextView>(R.id.noRouteSubtitle)?.text
                                    )
                                }
                                else -> {
                                    VoiceNotificationType.DELIVERY_COMPLETED.data.getDynamicContent(RouteFragment.textToSpeech)
                                }
                            }?.let(fragment::speakQueueAdd)
                        }
                    }
                }
            }
        }
    }
}
