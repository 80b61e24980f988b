package com.lantetor.sprinthub.driverapp.screens.main.route

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.BuildConfig
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import java.util.Locale

class RouteFragment : BaseFragment() {



    private var locationFound = false
    private var checkLocationMockStatus = false
    private var checkScheduledPickups = false

    companion object {
        private var destination: DestinationEnt? = null
        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null
    }

    @Suppress("RunWhenOnNonLooperThread")
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // Only the first non-empty result is used; later callbacks are ignored once
            // locationFound is set, so the destination decision is made once per search.
            if (!locationFound) {
                locationResult?.locations?.let {
                    if (it.isNotEmpty()) {
                        locationFound = true

                        if (checkLocationMockStatus) {
                            val isMockLocation = checkMockLocation(it)
                            if (isMockLocation) {
                                checkLocationMockStatus = false
                                // On a mock location the process stops here without calling
                                // continueDestinationProcess, so the driver is not advanced.
                                return
                            }
                        }

                        val route = RouteFragment.route
                        val destination = RouteFragment.destination
                        val profile = RouteFragment.profile
                        if (destination == null || route == null || profile == null) {
                            if (isVisible) {
                                // Without route, destination or profile there is nothing to
                                // measure against, so the process continues as if the driver were
                                // nearby.
                                continueDestinationProcess(true)
                            }
                            // Mock checking applies only to the first result after it is enabled;
                            // clearing it here means a later result is not rechecked.
                            checkLocationMockStatus = false
                            return
                        }

                        // A previously stored location takes precedence over the fresh result; the
                        // fresh first fix is still passed separately to the proximity checks.
                        val currentLocation = location?.locations?.firstOrNull() ?: it.first()
                        // The start point is tried first; only when it reports nearby is the
                        // location saved into DestinationStatic.currentLocation, otherwise the
                        // route's own check decides.
                        val loc = if(route.startPoint?.isDestinationNearby(currentLocation, destination, getSetArrivedPref(),
                            getGeneralFeaturePref(), it.first()) == true) {
                            DestinationStatic.currentLocation = currentLocation
                            true
                        } else {
                            route.isDestinationNearby(currentLocation, destination, getSetArrivedPref(),
                                getGeneralFeaturePref(), it.first())
                        }
                        if (isVisible) {
                            continueDestinationProcess(loc)
                        }
                    }
                } ?: continueDestinationProcess(true)

                checkLocationMockStatus = false
            }
        }
    }

    private fun removeLocationCallback() {
        // Any exception from removing updates is logged and swallowed so teardown never fails on
        // it.
        try {
            locationClient.removeLocationUpdates(locationCallback)
        } catch (exception: Exception) {
            writeLog(
                this::class.java.simpleName,
                "Remove Location Callback Exception: " + exception.message
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun checkMockLocation(locations: List<Location>): Boolean {
        // Only mock-provider fixes trigger the package scan; one such fix plus any installed
        // package requesting ACCESS_MOCK_LOCATION makes the whole list count as mocked.
        for (location: Location in locations) {
            if (!location.isFromMockProvider) {
                continue
            }

            context?.packageManager?.getInstalledPackages(
                PackageManager.GET_PERMISSIONS
            )?.forEach {
                it?.requestedPermissions?.let { permissions ->
                    if (permissions.contains(Manifest.permission.ACCESS_MOCK_LOCATION)) {
                        if(BuildConfig.DEBUG) {
                            header.showWarning(true, it.packageName)
                        }
                        // Returns on the first matching package; with no match for a mock fix the
                        // loop moves on and the method can still return false.
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Arrive at Start Point
     */
    internal fun Context.arriveAtStartPoint(callback:()->Unit) {
        // Without a start point the callback still runs so the caller's flow is not blocked.
        route?.startPoint?.let {
            setArrivedDestination(it.id, false) { callback() }
        } ?: run {
            writeLog("RouteFragment", "No Start Point")
            callback()
        }
    }

    /**
     * Set process for standard pickup
     */
    internal fun Context.standardPickupProcess(destination: DestinationEnt) {

        Loader.showLoading(this, getString(R.string.getting_orders))
        // The refresh result, success or not, is handed to standardPickupNext, which decides how
        // to proceed.
        this@RouteFragment.context?.let {
            // Check for new orders

            it.getStopsRefresh { success ->
                standardPickupNext(success, destination)
            }
        }
    }

    /**
     * Set process for standard delivery
     */
    internal fun Context.standardDeliveryProcess(showProximity: Boolean) {
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                standardDeliveryRedirection(fragment, destinationId)
            }
        } else {
            setArrived(false) {
                if (it) {
                    standardDeliveryRedirection(this@RouteFragment, R.id.routeFragment)
                }
            }
        }
    }

    /**
     * Redirection of fragment after standardDeliveryProcess
     */
    private fun standardDeliveryRedirection(fragment: Fragment, currentDestinationId: Int) {
        // Navigation is skipped if the fragment is detached or the nav graph has moved off the
        // expected destination, avoiding navigate on a stale controller.
        if (fragment.isAdded && isActive(currentDestinationId)) {
            var desId = R.id.sdScannerFragment

            val destinationNote = destination?.note
            // Check if destination note exists
            val noteExists =
                destinationNote != null && destinationNote.isNotBlank()

            // Checks if one of the orders have a driver note and visible to driver
            val orderNote = destination?.orders?.firstOrNull {it.note?.content != ""}
            val driverNote = orderNote?.notesVisibleToDriver == true


            // The note screen is shown only when the first such order is visible to the driver; a
            // destination note alone is not enough.
            if ((noteExists || orderNote != null) && driverNote) {
                desId = R.id.sdOrderNoteFragment
            }

            fragment.findNavController().navigate(desId)
        }
    }

    /**
     * Set process for laboratory delivery
     */
    internal fun Context.laboratoryDeliveryProcess(showProximity: Boolean) {
        val profile = RouteFragment.profile

        // Check if profile is available and also if route has a pickup
        if(profile == null) {
            showToast(getString(R.string.profile_not_found))
        } else {
            val route = RouteFragment.route
            if(route == null) {
                showToast(getString(R.string.route_not_found))
            } else if (route.hasPickup()) {
                showToast(getString(R.string.please_finish_all_package))
            } else {
                cacheCheck(true) {
                    laboratoryDeliveryRedirectionStart(showProximity)
                }
            }
        }
    }

    /**
     * Redirect driver fragment after cache check
     */
    private fun laboratoryDeliveryRedirectionStart(showProximity: Boolean) {
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                laboratoryDeliveryRedirection(fragment, destinationId)
            }
        } else {
            requireContext().setArrived(false) {
                if (it) {
                    laboratoryDeliveryRedirection(this, R.id.routeFragment)
                }
            }
        }
    }

    /**
     * Redirection of fragment after laboratoryDeliveryProcess
     */
    internal fun laboratoryDeliveryRedirection(fragment: Fragment, currentDestinationId: Int) {
        fragment.context?.let {
            // The laboratory arrived status is set before the eta checks, so it is sent even when
            // etaEnd is missing.
            SetStatusForOrders.setLaboratoryArrived(it)
        }

        val context = context ?: return
        val etaEnd = destination?.etaEnd ?: return showToast(getString(R.string.eta_end_not_found))

        // newer routes have to pattern in etaEnd
        val iso8601Pattern = context.getString(R.string.default_date_pattern_na_sss)
        // An unparsable etaEnd becomes 0, which is never today, so the AM/CL exemption does not
        // apply.
        val newerETAEndMilli = DateUtils.changeToMilliseconds(etaEnd, iso8601Pattern)?: 0L

        val isLastDayServicePrevious = getStopsPref.routeType in listOf("AM", "CL") && android.text.format.DateUtils.isToday(newerETAEndMilli)

        // Convert to local time from Json string
        val etaEndDifferenceMinutes = DateUtils.getTimeDifferenceFromToday(etaEnd, iso8601Pattern, context)
        // A difference of -720 minutes or less means etaEnd was at least 12 hours ago; for
        // example, 20:00 yesterday against 09:00 today gives -780.
        val dayBefore = etaEndDifferenceMinutes <= -720  // 12 hours or more
        if (dayBefore && !isLastDayServicePrevious) {
            // The labels are swapped: the negative button reads Yes and the positive reads No.
            // Either press continues, and only the log line reflects the choice.
            Dialogs.showConfirmation(
                context,
                getString(R.string.warning),
                getString(R.string.deliver_orevious_day),
                negativeButton = getString(R.string.yes).uppercase(Locale.getDefault()),
                positiveButton = getString(R.string.no).uppercase(Locale.getDefault()),
                buttonClickListener = { _, button ->
                    writeLog(
                        "RouteFragment",
                        "Driver ${if (button == DialogInterface.BUTTON_POSITIVE) "has" else "has not"} acknowledged route delivery is from previous day"
                    )
                    laboratoryDeliveryNextFragment(fragment, currentDestinationId)
                }
            )
        } else {
            laboratoryDeliveryNextFragment(fragment, currentDestinationId)
        }
    }

    private fun laboratoryDeliveryNextFragment(fragment: Fragment, currentDestinationId: Int) {
        if (fragment.isAdded && isActive(currentDestinationId)) {

            val profile = profile
            val desId = R.id.ldUpdateFragment
            val blindCountLimitAppSet =
                profile?.appSettings?.items?.find { it.attribute == AppSettings.BLIND_COUNT_LIMIT.value }
            // The limit is stored base64 encoded and holds a JSON integer; a missing, undecodable
            // or non-integer value yields null and the quantities screen is skipped.
            val blindCount = StringUtils.base64DecodeString(blindCountLimitAppSet?.value)
                ?.let {
                    return@let try {
                        Gson().fromJson(it, Int::class.javaObjectType)
                    } catch (e: Exception) {
                        null
                    }
                }
            if (blindCount != null) {
                // The quantities screen receives the limit under the "blindCount" key.
                fragment.findNavController().navigate(R.id.ldQuantitiesFragment, bundleOf("blindCount" to blindCount))
            } else{
                fragment.findNavController().navigate(desId)
            }
        }
    }

    /**
     * Set process for laboratory pickup
     */
    internal fun Context.laboratoryPickupProcess(showProximity: Boolean) {
        if (showProximity) {
            setArrivedAndProximity(false, false) { fragment, destinationId ->
                laboratoryPickupRedirection(fragment, destinationId)
            }
        } else {
            setArrived(false) {
                if (it) {
                    laboratoryPickupRedirection(this@RouteFragment, R.id.routeFragment)
                }
            }
        }
    }

    /**
     * Redirection of fragment after laboratoryPickupProcess
     */
    private fun laboratoryPickupRedirection(fragment: Fragment, currentDestinationId: Int) {
        val context = context ?: return
        val etaEnd = destination?.etaEnd ?: return showToast(getString(R.string.eta_end_not_found))

        // This condition is to allow older routes without time zone
        if (route?.timezone == null) {
            laboratoryPickupNextFragment(fragment, currentDestinationId)
            return
        }
        // older routes have to pattern in etaEnd
        val oldETAPattern = context.getString(R.string.default_date_pattern_na_a)
        val iso8601Pattern = context.getString(R.string.default_date_pattern_na_sss)
        // The older pattern is tried first, then ISO 8601; if neither parses, 0 disables the AM/CL
        // exemption.
        val olderETAEndMilli =
            DateUtils.changeToMilliseconds(etaEnd, oldETAPattern)
                ?: DateUtils.changeToMilliseconds(etaEnd, iso8601Pattern)
                ?: 0L

        val isLastDayServicePrevious = getStopsPref.routeType in listOf("AM", "CL") && android.text.format.DateUtils.isToday(olderETAEndMilli)

        // Convert to local time from Json string
        val etaEndDifferenceMinutes = DateUtils.getTimeDifferenceFromToday(etaEnd, oldETAPattern, context)
        val dayBefore = etaEndDifferenceMinutes <= -720  // 12 hours or more
        if (dayBefore && !isLastDayServicePrevious) {
            Dialogs.showConfirmation(
                context,
                getString(R.string.warning),
                getString(R.string.acknowledge_pickup_previous_day),
                negativeButton = getString(R.string.yes).uppercase(Locale.getDefault()),
                positiveButton = getString(R.string.no).uppercase(Locale.getDefault()),
                buttonClickListener = { dialog, button ->
                    laboratoryPickupNextFragment(fragment, currentDestinationId)
                }
            )
        } else {
            laboratoryPickupNextFragment(fragment, currentDestinationId)
        }
    }

    internal fun laboratoryPickupNextFragment(fragment: Fragment, currentDestinationId: Int) {
        val destination = RouteFragment.destination ?: return showToast(getString(R.string.destination_details_not_found))
        context?.let {
            val labInfoPref = CompanyPreferences.getInstance(it)
            // The fallback name is used when the company name preference is unset.
            val labName = labInfoPref.companyName ?: "Example Lab"
            Loader.showLoading(it, getString(R.string.getting_clinic_notes))
            it.getStopsRefresh { success ->
                laboratoryPickupNext(success, labName, fragment, currentDestinationId, destination)
            }
        }
    }

}
