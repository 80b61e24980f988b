/*
 * Drives the driver dashboard screen: it shows clock and vehicle state, toggles clocking in and
 * out, and routes the vehicle button to check-in or check-out. onViewCreated wires the click
 * listeners and starts the location-permission flow; onStart themes the buttons, refreshes the
 * profile and settings when the preference reports them stale, loads text-to-speech settings, and
 * observes the profile. Every profile emission is stored in the companion profile, rewrites the
 * labels, and runs the version, app-setting and cache-cleanup checks. The clock button first
 * checks for pending cached clock requests, then calls ClockIn or ClockOut and stores the request
 * locally on success.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.cached_request_setting.GetAllCachedRequestSettings
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockOut
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.text_to_speech_settings.TextToSpeechSettingsGetAll
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.local.Items
import com.lantetor.sprinthub.driverapp.models.local.MobileAppVersionsItem
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.BluetoothUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DashboardFragment: BaseFragment() {

    companion object {
        const val TAG = "DashboardFragment"
        /**
         * Shared by every instance and null until the first profile emission; checkCache,
         * routeToggle and cleanCache all read it, so a toggle before any emission is treated as
         * clocked out.
         */
        var profile: ProfileEnt? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let {
            setUpTheme(it)
        }
        // The three refresh requests are started together and not chained; each stores its own
        // result locally when it succeeds.
        if (getProfilePref.needRefresh()) {
            context?.let {
                getProfile(it)
                getCachedRequestSettings(it)
                textToSpeechSettingsGetAll(it)
            }
        }
        // Reads the locally stored speech settings, so RouteFragment gets a list even when no
        // refresh runs.
        getTextToSpeech()
        setUpView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clock taps go through checkCache so a clock request still queued locally blocks a second
        // toggle.
        requireView().findViewById<TextView>(R.id.switchClockIcn).setOnClickListener {
            context?.let {
                checkCache(it)
            }
        }
        requireView().findViewById<TextView>(R.id.switchVehicleIcn).setOnClickListener {
            vehicleToggle()
        }

        // Taps the first printer in BluetoothUtils.printerList and prints a test page once the
        // connection callback fires; with an empty list it only writes a log.
        requireView().findViewById<ImageView>(R.id.dashboardProfileImg).setOnClickListener {
            val printer = BluetoothUtils.printerList.firstOrNull()
            if (printer != null) {
                BluetoothUtils.connectToZebraPrinter(printer.address) {
                    BluetoothUtils.testPrint()
                }
            } else {
                writeLog("BluetoothUtils", "No printers")
            }
        }

        // The is-checks keep the casts from failing when the fragment sits in another activity.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (requireActivity() is MainActivity) {
                (requireActivity() as MainActivity).checkLocationPermission()
            }
        } else {
            // Without the location permission, ask for it once a local route exists.
            GetStops.local(requireContext()) { ent ->
                if (ent != null) {
                    // Skips the permission prompt when the location service already runs, so a new
                    // route does not ask again.
                    if (!LocationUpdatesService.IS_RUNNING) {
                        Log.d("MainActivity", "Location permission check on new route")
                        if (requireActivity() is MainActivity) {
                            (requireActivity() as MainActivity).permissionsBeforeBind()
                        }
                    } else {
                        Log.d("MainActivity", "Location running on new route")
                    }
                }
            }
        }
    }

    /**
     * Copies the stored list into a new ArrayList for RouteFragment; also called again after fresh
     * settings are saved.
     */
    fun getTextToSpeech() {
        context?.let {
            TextToSpeechSettingsGetAll.local(it) { resultTextToSpeech ->
                RouteFragment.textToSpeech = ArrayList(resultTextToSpeech)
            }
        }
    }

    private fun setUpView() {
        // Removing earlier observers first stops repeated onStart calls from stacking observers,
        // each of which would redo the view updates and the cache cleanup.
        driverView?.profile?.removeObservers(this)
        driverView?.profile?.observe(this, Observer { profileEnt ->
            profile = profileEnt
            // A null emission only clears the companion profile and leaves the views as they are.
            profile?.let { profile ->
                activity?.let { activity ->
                    // set up vehicle visibility
                    vehicleVisibility(if (profile.edition == activity.getString(R.string.edition_antech)) View.GONE else View.VISIBLE)

                    // set up profile name
                    activity.findViewById<TextView>(R.id.dashboardProfileNameTxt).text = profile.user.fullName(activity.applicationContext)

                    // set up current vehicle fields & vehicle switch button
                    if (profile.vehicle?.userId != null) {
                        // The switch label text doubles as state: vehicleToggle compares it with
                        // the uppercased check-in string to pick its destination.
                        activity.findViewById<TextView>(R.id.switchVehicleTxt).text = activity.getString(R.string.dashboard_check_in).uppercase(Locale.getDefault())
                        activity.findViewById<TextView>(R.id.currentVehicleTxt).text = activity.getString(R.string.dashboard_check_out)
                        this.vehicleListView.currentVehicleEmb.value = profile.vehicle
                    } else {
                        activity.findViewById<TextView>(R.id.switchVehicleTxt).text = activity.getString(R.string.dashboard_check_out).uppercase(Locale.getDefault())
                        activity.findViewById<TextView>(R.id.currentVehicleTxt).text = activity.getString(R.string.dashboard_check_in)
                    }

                    // set up vehicle log
                    activity.findViewById<TextView>(R.id.vehicleTimeLog).text = profile.vehicle?.lastModificationTime?.let {
                        // Missing vehicle or modification time shows the no_record text.
                        dateFormat(it)
                    } ?: activity.getString(R.string.no_record)

                    // Both labels take the lab variants when the edition matches; the isClockedIn
                    // branch below swaps which one goes on the switch and which on the
                    // current-state text.
                    val onRoute = if (profile.edition == activity.getString(R.string.edition_antech)) activity.getString(R.string.dashboard_off_route_lab) else activity.getString(R.string.dashboard_off_route)
                    val offRoute = if (profile.edition == activity.getString(R.string.edition_antech)) activity.getString(R.string.dashboard_on_route_lab) else activity.getString(R.string.dashboard_on_route)

                    // set up current route fields & route switch button
                    if (profile.isClockedIn) {
                        activity.findViewById<TextView>(R.id.switchClockIcn).text = activity.getString(R.string.fa_clock)
                        activity.findViewById<TextView>(R.id.switchClockTxt).text = onRoute.uppercase(Locale.getDefault())
                        activity.findViewById<TextView>(R.id.currentClockIcn).text = activity.getString(R.string.fa_play_circle)
                        activity.findViewById<TextView>(R.id.currentClockTxt).text = offRoute
                    } else {
                        activity.findViewById<TextView>(R.id.switchClockIcn).text = activity.getString(R.string.fa_play_circle)
                        activity.findViewById<TextView>(R.id.switchClockTxt).text = offRoute.uppercase(Locale.getDefault())
                        activity.findViewById<TextView>(R.id.currentClockIcn).text = activity.getString(R.string.fa_clock)
                        activity.findViewById<TextView>(R.id.currentClockTxt).text = onRoute
                    }

                    // set up clock log
                    activity.findViewById<TextView>(R.id.clockTimeLog).text = profile.timeSheet?.let {
                        // logoutTime wins over loginTime, so after a clock-out the log shows the
                        // clock-out time.
                        dateFormat(it.logoutTime ?: it.loginTime)
                    } ?: activity.getString(R.string.no_record)

                    // These checks and the log and cache cleanup run on each emission, not once
                    // per screen.
                    checkMobileAppVersion(profile.mobileAppVersions)
                    this@DashboardFragment.activity?.let {
                        checkAppSettings(it, profile)
                    }

                    Logger.getInstance(activity).cleanLogs()
                    cleanCache()
                }
            }
        })
    }

    /**
     * The validity window comes from the CACHE_DATA_VALIDITY setting, base64-decoded and parsed as
     * a JSON integer of hours; a missing, undecodable or non-integer value falls back to 24.
     * Example: a value decoding to "48" gives TimeUnit.HOURS.toMillis(48) = 172800000 ms.
     */
    private fun cleanCache() {
        if (profile == null) return
        requireActivity().let {
            // The current date is formatted with the default pattern and parsed back to
            // milliseconds; if the parse returns null the reference time becomes 0.
            val currDate = DateUtils.getDate(it.getString(R.string.default_date_pattern))
            val currentDate = DateUtils.changeToMilliseconds(currDate, it.getString(R.string.default_date_pattern)) ?: 0L

            val hours = StringUtils.base64DecodeString(profile!!.appSettings?.items?.find { e ->
                e.attribute == AppSettings.CACHE_DATA_VALIDITY.value
            }?.value)?.let { cacheValidity ->
                try {
                    Gson().fromJson(cacheValidity, Int::class.javaObjectType)
                } catch (e: Exception) {
                    null
                }
            } ?: 24

            // The DAO picks the entries to drop from the reference time and window, removes them,
            // and the removed count is logged.
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val dao = DriveDb.getInstance(it).driveDao()
                val clean = dao.selectCleanCache(currentDate, TimeUnit.HOURS.toMillis(hours.toLong()))
                val removed = dao.cleanCache(clean)
                Logger.getInstance(it)("Cache Cleaner", "Removed $removed flagged cache")
            }
        }
    }

    /**
     * Reads LOCATION_SERVICE_UPDATE_INTERVAL in seconds with the same decode-and-parse steps; a
     * missing or unparsable value leaves the service alone. Example: "30" gives 30000 ms, and the
     * service restarts only if that differs from the current interval.
     */
    private fun checkAppSettings(activity: FragmentActivity, profile: ProfileEnt) {
        val seconds = StringUtils.base64DecodeString(profile.appSettings?.items?.find { e ->
            e.attribute == AppSettings.LOCATION_SERVICE_UPDATE_INTERVAL.value
        }?.value)?.let { updateInterval ->
            try {
                Gson().fromJson(updateInterval, Int::class.javaObjectType)
            } catch (e: Exception) {
                null
            }
        }?.toLong()

        seconds?.let {
            val milliseconds = TimeUnit.SECONDS.toMillis(it)
            if (milliseconds != LocationUpdatesService.updateIntervalMilliseconds) {
                LocationUpdatesService.updateIntervalMilliseconds = milliseconds
                (activity as? MainActivity)?.restartLocationService()
                writeLog("LoginActivity","update location service millisecond interval to $milliseconds")
            }
        }
    }

    /**
     * Reformats the date to the dashboard pattern while a context exists; otherwise it builds the
     * text from str_brace_space_str with the default timezone and the raw date string.
     */
    private fun dateFormat(date: String): String {
        return context?.let {
            DateUtils.formatChange(date,
                it, newPattern = getString(R.string.dashboard_date_pattern)) }
            ?: getString(R.string.str_brace_space_str).format(getString(R.string.default_timezone), date)
    }

    private fun vehicleToggle() {
        activity?.let {
            if (requireView().findViewById<TextView>(R.id.switchVehicleTxt).text == getString(R.string.dashboard_check_in).uppercase(Locale.getDefault())) {
                // The argument passed to the input screen is true on this path.
                val action = DashboardFragmentDirections.actionDashboardFragmentToInputFragment(true)
                findNavController().navigate(action)
            } else {
                findNavController().navigate(R.id.action_dashboardFragment_to_vehicleFragment)
            }
        }
    }

    /**
     * Asks the local cache for pending requests to the clock-in and clock-out endpoints; any hit
     * shows a toast worded "check-in" for the lab edition or "clock in" otherwise, and only an
     * empty result goes on to routeToggle.
     */
    private fun checkCache(context: Context) {
        val endpoints = arrayOf(context.getString(R.string.clock_in), context.getString(R.string.clock_out))
        CachingRequest.endpointsLocal(context, endpoints) { resultCaches ->
            val clock = if (profile?.edition == context.getString(R.string.edition_antech)) "check-in" else "clock in"
            if (resultCaches.isNotEmpty()) {
                showToast(context.getString(R.string.still_pending_request).format(clock))
            } else {
                routeToggle(context)
            }
        }
    }

    /**
     * One request, holding the current UTC time and the zone id, is sent to the API and then
     * stored locally, so both records carry the same timestamp.
     */
    private fun routeToggle(context: Context) {
        val req = ClockReq(
            DateUtils.currentUtc(context),
            DateUtils.getTimeZoneId()
        )

        val clock = profile?.let { profile ->
            profile.isClockedIn
        } ?: false

        if (!clock) {
            val message = if (profile?.edition == context.getString(R.string.edition_antech)) context.getString(R.string.dashboard_loader_on_route_lab) else context.getString(R.string.dashboard_loader_on_route)
            Loader.showLoading(context, message)
            // On success the loader is hidden before the local save; an error containing "still
            // clocked in" is treated as a success and saved locally too, so local state follows
            // the server.
            ClockIn.execute(context, req) { result ->
                when (result.type) {
                    ApiResultType.OK -> {
                        Loader.hideLoading()
                        this@DashboardFragment.context?.let {
                            setLocal(it, req, true)
                        }
                    }
                    else -> {
                        Loader.hideLoading()
                        if (result.errorMessage?.contains("still clocked in") == true) {
                            this@DashboardFragment.context?.let {
                                setLocal(it, req, true)
                            }
                        } else {
                            showToast(result.errorMessage ?: context.getString(R.string.network_error))
                        }
                    }
                }
            }
        } else {
            val message = if (profile?.edition == context.getString(R.string.edition_antech)) context.getString(R.string.dashboard_loader_off_route_lab) else context.getString(R.string.dashboard_loader_off_route)
            Loader.showLoading(context, message)
            // Unlike the clock-in path, a successful clock-out leaves the loader up until the
            // setLocal callback hides it.
            ClockOut.execute(context, req) { result ->
                when (result.type) {
                    ApiResultType.OK -> {
                        this@DashboardFragment.context?.let {
                            setLocal(it, req, false)
                        }
                    }
                    else -> {
                        Loader.hideLoading()
                        showToast(result.errorMessage ?: context.getString(R.string.network_error))
                    }
                }
            }
        }
    }

    /**
     * Hides the loader only in the completion callback of the local save.
     */
    private fun setLocal(context: Context, clockReq: ClockReq, isClockIn: Boolean) {
        if (isClockIn) {
            ClockIn.setLocal(context, clockReq) {
                Loader.hideLoading()
            }
        } else {
            ClockOut.setLocal(context, clockReq) {
                Loader.hideLoading()
            }
        }
    }

    /**
     * The result is stored only when the fragment still has a context and the response carries
     * data.
     */
    private fun getCachedRequestSettings(context: Context) {
        GetAllCachedRequestSettings.execute(context) { resultCached ->
            this@DashboardFragment.context?.let {
                resultCached.data?.result?.let { result ->
                    GetAllCachedRequestSettings.setLocal(it, result)
                }
            }
        }
    }

    /**
     * After the settings are saved, getTextToSpeech reloads them so RouteFragment sees the new
     * list.
     */
    private fun textToSpeechSettingsGetAll(context: Context) {
        TextToSpeechSettingsGetAll.execute(context) { resultTextToSpeech ->
            this@DashboardFragment.context?.let {
                resultTextToSpeech.data?.result?.let { result ->
                    TextToSpeechSettingsGetAll.setLocal(it, result) {
                        getTextToSpeech()
                    }
                }
            }
        }
    }

    /**
     * On success with data, the profile is logged and saved through the application context, and
     * the loader is hidden in the save callback, or at once when setLocal returns null. Without
     * data the loader is hidden at once; on error it is hidden and a toast shows the message or a
     * network error.
     */
    private fun getProfile(context: Context) {
        Loader.showLoading(context, context.getString(R.string.LA_loading_profile))
        GetProfile.execute(context) { result ->
            when (result.type) {
                ApiResultType.OK -> {
                    result.data?.result?.let { profile ->
                        activity?.applicationContext?.let {
                            writeLog("dashboardProfileLog", profile.toString())
                            GetProfile.setLocal(it, profile) {
                                Loader.hideLoading()
                            } ?: Loader.hideLoading()
                        } ?: return@execute
                    } ?: Loader.hideLoading()
                }
                else -> {
                    Loader.hideLoading()
                    showToast(result.errorMessage ?: context.getString(R.string.network_error))
                }
            }
        }
    }

    /**
     * Finds the entry matching the device OS name and app code and compares its minimumVersion
     * with the installed version. Example: minimum 5 against installed 4 logs the gap and shows
     * the dialog. No matching entry or no minimum means no dialog.
     */
    private fun checkMobileAppVersion(mobileAppVersions: Items<MobileAppVersionsItem>?) {
        val oldVersion = mobileAppVersions?.items?.find {
            it.osName == MobileUtils.deviceOsName && it.clientCode == MobileUtils.appCode
        }?.minimumVersion?.let { latest ->
            MobileUtils.deviceAppVersion.let { current ->
                if (latest > current) {
                    writeLog("DashboardFragment", "your app version ($current) is not updated to the latest ($latest)")
                    true
                } else {
                    false
                }
            }
        } ?: false
        if (oldVersion) {
            context?.let {
                Dialogs.showConfirmation(
                    it,
                    it.getString(R.string.warning),
                    it.getString(R.string.app_outdated_message),
                    false,
                    positiveButton = it.getString(R.string.ok),
                    listener = DialogInterface.OnClickListener { d, which ->
                        context?.let {
                            // Only the positive button opens the store listing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                MobileUtils.openAppStore(it)
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * The vehicle log row, icon group and spacer are always set together, so the layout stays even
     * when vehicles are hidden.
     */
    private fun vehicleVisibility(visibility: Int) {
        requireView().findViewById<TableRow>(R.id.vehicleLogsView)?.visibility = visibility
        requireView().findViewById<LinearLayout>(R.id.vehicleIcnView)?.visibility = visibility
        requireView().findViewById<Space>(R.id.spaceIcn)?.visibility = visibility
    }

    /**
     * Views are looked up on the activity, not the fragment view, and the clock and vehicle switch
     * icons and labels are passed to ViewUtils.company for theming.
     */
    private fun setUpTheme(context: FragmentActivity) {
        ViewUtils.company(context.applicationContext,
            context.findViewById<TextView>(R.id.switchClockIcn),
            context.findViewById<TextView>(R.id.switchVehicleIcn),
            context.findViewById<TextView>(R.id.switchClockTxt),
            context.findViewById<TextView>(R.id.switchVehicleTxt)
        )
    }
}
