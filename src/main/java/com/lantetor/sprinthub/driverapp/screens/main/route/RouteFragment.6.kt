package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.content.DialogInterface
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateEtaErrorCode
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.GenerateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import `j$`.time.Instant
import `j$`.time.ZoneId
import `j$`.time.ZonedDateTime

// This file shows part of the class RouteFragment, the part that handles ETA codes,
// handoff and arrival flows, and route date checks.
// Members used here and declared in other parts:
// private fun cacheCheck(showDialogLoader: Boolean, callback: (Boolean) -> Unit)
// internal fun setArrivedAndProximity(setArrivedExecute: Boolean, setProximityExecute: Boolean, callback: (Fragment, Int) -> Unit)
// internal fun setArrived(context: Context, isExecute: Boolean, success: (Boolean) -> Unit)
// internal fun getStopsRefresh(context: Context, success: (Boolean) -> Unit)
class RouteFragment : BaseFragment() {

    internal fun createEtaCode(context: Context, isExecute: Boolean, etaLock: Boolean, success: (Boolean) -> Unit) {
        val serverType = ServerPreferences.getInstance(context).getData()?.type
        if (destination == null) {
            success(false)
            return
        }

        val location = loginPref.getCurrentLocation()
        if (location == null) {
            showToast(context.getString(R.string.current_location_not_found))
            return success(false)
        }

        val storeChainId = destination?.orders?.firstOrNull()?.id
        if (storeChainId == null) {
            showToast(context.getString(R.string.destination_orders_not_found))
            return success(false)
        }

        val item = profile?.orderStatusType?.items
        val statusType = if (forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)) {
            item?.firstOrNull { it.code == OrderStatusType.ARRIVED_PICKUP.data.code }?.id
        } else {
            item?.firstOrNull { it.code == OrderStatusType.ARRIVED_DELIVERY.data.code }?.id
        } ?: 0

        val req = GenerateEtaErrorCodeReq(
            storeChainId,
            statusType,
            location.latitude,
            location.longitude,
            DateUtils.currentUtc(context)
        )

        if (isExecute) {
            writeLog("RouteFragment", "ETA Lock Code Generate execute")
            GenerateEtaErrorCode.execute(context, req) {
                if (it.type == ApiResultType.OK) {
                    if (ServerType.PRODUCTION.data.type != serverType) {
                        if (etaLock) {
                            showToastLong(
                                it.data?.result?.let { code ->
                                    String.format(
                                        context.getString(R.string.validation_code_display),
                                        code
                                    )
                                } ?: context.getString(R.string.not_found)
                            )
                        }
                    }

                    success(true)
                } else {
                    showToast(it.errorMessage ?: context.getString(R.string.network_error))
                    success(false)
                }
            }
        } else {
            writeLog("RouteFragment", "ETA Lock Code Generate queued")
            writeLog("Cache Request", "GenerateEtaErrorCode $req")
            GenerateEtaErrorCode.enqueue(context, req) {
                success(true)
            }
        }
    }

    internal fun laboratoryHandOff(
        context: Context,
        dest: DestinationEnt,
        showProximity: Boolean
    ) {
        destination = dest
        val isPickUpStop = forPickup.contains(destination?.orders?.firstOrNull()?.status?.code)
        writeLog("RouteFragment", "Arrive at handoff ${if (isPickUpStop) "pickup" else "delivery"} stop")
        val arrivalBlindCount = destination?.contact?.settings?.firstOrNull {
            it.code == ContactSettingsEnum.PERFORM_BLIND_COUNT.value
        }?.value?.toLowerCase().equals("true")

        if (isPickUpStop) {
            if (showProximity) {
                setArrivedAndProximity(
                    setArrivedExecute = false,
                    setProximityExecute = false
                ) { _, _ ->
                    handOffPickUpRedirection(context)
                }
            } else {
                setArrived(context, true) {
                    handOffPickUpRedirection(context)
                }
            }
        } else {
            cacheCheck(true) { isExecute ->
                if (showProximity) {
                    setArrivedAndProximity(isExecute, isExecute) { _, _ ->
                        handOffDeliveryRedirection(arrivalBlindCount)
                    }
                } else {
                    setArrived(context, isExecute) {
                        handOffDeliveryRedirection(arrivalBlindCount)
                    }
                }
            }
        }
    }

    private fun handOffPickUpRedirection(context: Context) {
        Loader.hideLoading()
        val destinationId = destination?.id
        Loader.showLoading(context, getString(R.string.getting_orders))
        getStopsRefresh(context) {
            Loader.hideLoading()
            if (it) {
                findNavController().navigate(R.id.lpHandOffSummaryFragment, bundleOf(Pair("destinationId", destinationId)))
            }
        }
    }

    internal fun handOffDeliveryRedirection(blindCountFlag: Boolean) {
        if (blindCountFlag) {
            writeLog("RouteFragment", "Show Blind Count in Handoff Delivery")
            profile?.let {
                val limitAttr = AppSettings.BLIND_COUNT_LIMIT.value
                val limitAppSetting = it.appSettings?.items?.firstOrNull { detail ->
                    detail.attribute.equals(limitAttr)
                }?.value
                val limitSettingDecoded = StringUtils.base64DecodeString(limitAppSetting)
                val limit = try { Gson().fromJson(limitSettingDecoded, Int::class.javaObjectType) } catch (ex: Exception) { null}
                limit?.run {
                    findNavController().navigate(R.id.ldQuantitiesFragment, bundleOf(Pair("blindCount", limit)))
                    return
                }
            }
            findNavController().navigate(R.id.ldUpdateFragment)
        } else {
            getStopsPref.setBlindCountCorrect(true)
            findNavController().navigate(R.id.lpHandOffSummaryFragment)
        }
    }

    private fun processArrive(context: Context, callback: () -> Unit) {
        val route = route
        if (route != null) {
            GetProfile.local(context) {
                profile = it
                callback()
            }
        } else {
            showToast(context.getString(R.string.route_not_found))
        }
    }

    internal fun checkRouteIsToday(callback: () -> Unit) {
        val ldPattern = getString(R.string.load_date_y_m_d_pattern)
        val defaultPattern = getString(R.string.default_date_pattern_na_sss)

        val zoneId = ZoneId.of(route?.mobileTimezone)
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val loadDate = route?.loadDate?.let {
            Instant.parse(it).atZone(zoneId)
        }

        val isDayDifferent = if (loadDate != null) {
            val isWrong = !(now.month == loadDate.month && now.year == loadDate.year && now.dayOfYear == loadDate.dayOfYear)
            if (now.dayOfYear < loadDate.dayOfYear) { // route load date is after today
                getString(R.string.future)
            } else if (now.dayOfYear > loadDate.dayOfYear) { // route load date is before today
                if (now.minusHours(2).dayOfYear != loadDate.dayOfYear) {
                    getString(R.string.past)
                } else {
                    "today"
                }
            } else if (isWrong) {
                "today"
            } else {
                "today"
            }
        } else {
            "today"
        }

        val msg = String.format(
            getString(R.string.starting_time_route_please_confirm),
            isDayDifferent
        )
        if (isDayDifferent != "today") {
            Dialogs.showConfirmation(
                requireContext(),
                getString(R.string.warning),
                msg,
                onOk = getString(R.string.confirm).toUpperCase(),
                onCancel = getString(R.string.cancel).toUpperCase(),
                listener = DialogInterface.OnClickListener { _, _ ->
                    callback()
                }
            )
        } else {
            callback()
        }
    }

    internal fun startRoute(context: Context, callback: () -> Unit) {
        checkRouteIsToday {
            processArrive(context, callback)
        }
    }

    companion object {
        private var destination: DestinationEnt? = null
        private var route: RouteEnt? = null
        private var profile: ProfileEnt? = null
    }

}
