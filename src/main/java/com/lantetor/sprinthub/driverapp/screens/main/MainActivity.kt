/*
 * Hosts the main driver screen: onCreate wires the toolbar, drawer and NavController, then loads
 * the stored profile asynchronously to build the drawer header and menu list, whose highlighted
 * row follows navigation changes. Location tracking runs through LocationUpdatesService: a
 * disclosure popup and permission request come before binding, the bound service is started on
 * connect, and fixes come back through a local broadcast receiver registered between onResume and
 * onPause and are passed on to mLocationListener. An auto log-off countdown ticks once a second on
 * a main-thread handler and logs the driver out at zero if the local stop lookup returns null.
 * Manual and automatic logout both go through driverLogout, which clears stored preferences and
 * opens LoginActivity only while the activity is in the foreground.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController

import com.google.android.material.navigation.NavigationView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.DriverLogout
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.GoogleDirectionsMode
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.MenuItemDetails
import com.lantetor.sprinthub.driverapp.models.shared.menuList
import com.lantetor.sprinthub.driverapp.screens.base.BaseActivity
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.GoogleDirectionModesBottomSheetFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.BluetoothUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.Permissions
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.ZebraUtils
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import com.lantetor.sprinthub.driverapp.views.adapters.ListMenuAdapter

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements ItemClickListener so the directions-mode bottom sheet reports the chosen travel mode
 * to onItemClick.
 */
class MainActivity : BaseActivity(), GoogleDirectionModesBottomSheetFragment.ItemClickListener {

    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: MainActivity? = null

        const val TAG = "MainActivity"
        const val REQUEST_CODE_MAP_PERMISSION = 101
        /**
         * Period of logOffRunnable; each run subtracts exactly one from logOffCountDownSecs, so
         * the countdown is in seconds only because this is 1000 ms.
         */
        const val AUTO_LOG_OFF_INTERVAL_MILLIS: Long = 1000

        /**
         * Does nothing when activity is null.
         */
        fun start(activity: Activity?) {
            activity?.startActivity(Intent(activity, MainActivity::class.java))
        }
    }

    /** Variables Declaration */
    private lateinit var appBarConfig: AppBarConfiguration
    private lateinit var navController: NavController
    /**
     * Null until setList runs after the profile loads; the observers and the destination listener
     * use safe calls, so early updates are dropped.
     */
    private var list: ListMenuAdapter? = null
    private var locationService: LocationUpdatesService? = null
    /**
     * Last location from the service broadcast, possibly null; its coordinates are attached to the
     * location-permission user event.
     */
    private var mLocation: Location? = null
    private var mLocationIntent: Intent? = null
    /**
     * Set when the stored profile loads; routeDetailsObserver reads its edition, so nothing is
     * hidden before the profile arrives.
     */
    private var mProfile: ProfileEnt? = null
    private var myReceiver: MyReceiver? = null

    /**
     * Kept as fields so onResume can re-observe and onPause can remove observers; each stays null
     * for editions that setListener does not match.
     */
    private var packagesQuantityLiveData: LiveData<Int>? = null
    private var routeDetailsLiveData: LiveData<RouteEnt>? = null

    private var popupWindow: PopupWindow? = null

    /** Variables Initialization */
    private var values: ArrayList<MenuItemDetails> = arrayListOf()
    private val mPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * True only between onServiceConnected and onStop, so unbindService is never called for a
     * connection that was not made.
     */
    private var mBound = false
    /**
     * Starts true and is then true only between onResume and onPause; driverLogout opens
     * LoginActivity only while it is true.
     */
    var isForeground = true
    /**
     * Non-null from onServiceConnected; driverLogout and restartLocationService skip the service
     * calls while it is null.
     */
    var mService: LocationUpdatesService? = null
    /**
     * Assigned by other code; it receives every non-null location from the broadcast receiver and
     * is cleared in onDestroy.
     */
    var mLocationListener: LocationListener? = null
    /**
     * Recreated in every onStart and handed to the service for push notifications once it binds.
     */
    var voiceNotification: TextToSpeech? = null
    private lateinit var logOffHandler: Handler
    /**
     * Seconds left before automatic logout; set by showAutoLogOff and decremented by each
     * logOffRunnable run.
     */
    private var logOffCountDownSecs: Long = 0
    /**
     * onActivityResult forwards results carrying this code to every fragment in
     * supportFragmentManager.
     */
    private val ATTACH_FROM_GALLERY_REQUEST_CODE = 112


    /**
     * Given to AppBarConfiguration as the top-level set, so these destinations show the drawer
     * toggle instead of an up arrow.
     */
    private val topLevelDestinations = arrayOf(
        R.id.dashboardFragment, R.id.routeFragment,
        R.id.warehouseFragment, R.id.profileFragment,
        R.id.aboutFragment, R.id.settingsFragment, R.id.selectRouteFragment
    )

    /**
     * On every destination change, getStopsPref.activeDeliveryPickupScreen is set to whether the
     * new destination id is in this list.
     */
    private val deliveryPickup: List<Int> = listOf(
        R.id.spScannerFragment, R.id.sdNotesFragment, R.id.sdOtherNotesFragment,
        R.id.sdScannerFragment, R.id.lpClinicFragment, R.id.lpDetailsFragment,
        R.id.lpLocationFragment, R.id.lpNotesFragment, R.id.lpQuantityFragment,
        R.id.lpSummaryFragment, R.id.ldDetailsFragment, R.id.ldQuantitiesFragment,
        R.id.ldSummaryFragment, R.id.ldUpdateFragment, R.id.ldVerifyFragment,
        R.id.galleryFragment, R.id.photoFragment, R.id.imageFragment, R.id.signatureFragment
    )

    /** Observer for packages quantity */
    private val packagesQuantityObserver = Observer<Int?> { quantity ->
        val packagesQuantity: Int = quantity ?: 0
        // Finds the warehouse row; if the menu is not built yet or the edition has no such row,
        // the update is skipped. A quantity of 3 sets the subtitle to "3", while 0 or null clears
        // it.
        val warehouseData = values.firstOrNull { it.id == R.id.warehouseFragment }
        warehouseData?.apply {
            subtitle = if (packagesQuantity > 0) packagesQuantity.toString() else null
            list?.notifyDataSetChanged()
        }
    }

    /** Observer if route is active */
    private val routeDetailsObserver = Observer<RouteEnt> {
        // Acts only when the profile edition equals R.string.edition_antech and the route is
        // non-null; with mProfile still null the comparison fails and the banner stays as it is.
        if (mProfile?.edition == getString(R.string.edition_antech) && it != null) {
            if (findViewById<View>(R.id.autoLogOffView).visibility != View.GONE) {
                findViewById<View>(R.id.autoLogOffView).visibility = View.GONE
            }
        }
    }


    /**
     * Each run decrements the countdown, then either starts logout at zero or shows the remaining
     * time and posts itself again one interval later. For a start value of 3, runs show 2 and 1
     * and the third run reaches 0; a start value of 1 or less logs out on the first run. If stops
     * exist locally at zero, nothing is posted again and the countdown stops without a logout.
     */
    private val logOffRunnable: Runnable = object : Runnable {
        override fun run() {
            logOffCountDownSecs--
            if (logOffCountDownSecs <= 0) {
                writeLog(TAG, "Logout triggered automatically")
                // Logout goes ahead only when the local stop lookup gives null; removeCallbacks
                // drops any tick that is still queued.
                GetStops.local(this@MainActivity) { stops ->
                    if (stops == null) {
                        logOffHandler.removeCallbacks(this)
                        // Wrapped in runOnUiThread so showing the loader works whatever thread the
                        // GetStops callback runs on; the isFinishing check avoids touching a
                        // closing activity.
                        runOnUiThread {
                            if (!isFinishing) {
                                Loader.showLoading(
                                    applicationContext,
                                    getString(R.string.MA_loading_log_out)
                                )
                            }
                        }

                        // driverLogout calls this callback on both success and failure, so the
                        // loader is always hidden.
                        driverLogout {
                            runOnUiThread {
                                if (!isFinishing) {
                                    Loader.hideLoading()
                                }
                            }
                        }
                    }
                }
            } else {
                // Formats the remaining seconds, inserts them into the message resource and
                // renders the result through Html.fromHtml.
                val countdown = StringUtils.remainingTime(logOffCountDownSecs, applicationContext)
                val logOffMessage =
                    String.format(getString(R.string.schedule_to_log_out_message), countdown)
                findViewById<TextView>(R.id.autoLogOffTxt)?.text = Html.fromHtml(logOffMessage)
                logOffHandler.postDelayed(this, AUTO_LOG_OFF_INTERVAL_MILLIS)
            }

        }

    }

    /**
     * Requires onCreate to have run, since logOffHandler is lateinit; it cancels the queued tick
     * and hides the banner.
     */
    fun stopAutoLogoff() {
        logOffHandler.removeCallbacks(logOffRunnable)
        findViewById<View>(R.id.autoLogOffView).visibility = View.GONE
    }


    override fun onSupportNavigateUp(): Boolean {
        // navigateUp with appBarConfig opens the drawer at top-level destinations; the fallback
        // listener returns false, so super is tried when nothing could be handled.
        return navController.navigateUp(appBarConfig) || super.onSupportNavigateUp()
    }

    /**
     * Back closes an open drawer first; otherwise it finishes the activity when the current
     * destination matches any menu row id, and else defers to the default handling.
     */
    override fun onBackPressed() {
        when {
            /** Close Side Menu if its Open */
            findViewById<DrawerLayout>(R.id.drawer_layout)?.isDrawerOpen(GravityCompat.START) == true -> findViewById<DrawerLayout>(
                R.id.drawer_layout
            )?.closeDrawer(GravityCompat.START)

            /** Close Activity if the current destination is a menu item, otherwise fall to super */
            else -> values.any { it.id == navController.currentDestination?.id }.apply {
                // values is empty until the profile loads, so before then back presses always go
                // to super.
                if (this) finish()
                else super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // Removes the queued countdown tick so it cannot run against a destroyed activity.
        logOffHandler.removeCallbacks(logOffRunnable)
        // Releases the engine created in startTextToSpeech.
        voiceNotification?.shutdown()
        mLocationListener = null
    }

    /**
     * Runs every time the activity becomes visible, so the bar colors and the Retrofit client
     * follow the current server and company settings.
     */
    override fun onStart() {
        super.onStart()
        startTextToSpeech()
        setUpServerConnectivity()
        setUpNavigationTheme()
        checkNotification()
    }

    /**
     * Order matters: the handler exists before anything can call showAutoLogOff, and
     * setupNavigationMenu sets navController before the profile callback reaches setListener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        instance = this
        // Main-looper handler, so countdown ticks run on the UI thread and may update views.
        logOffHandler = Handler(Looper.getMainLooper())

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        /** Setup Menu and Navigation Drawer */
        setupNavigationMenu()

        /** Keep App Awake. */
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        /** Setup Side Menu List */
        GetProfile.local(this) {
            // The profile loads asynchronously; a null profile leaves the header and menu empty.
            // Color.parseColor throws if companyPref.primary is not a valid color string.
            it?.apply {
                mProfile = it
                val primaryColor = Color.parseColor(companyPref.primary)
                setHeader(this, primaryColor)
                setList(this, primaryColor)
            }
        }
        // Created here because onResume registers it with !! and onPause unregisters it with !!.
        myReceiver = MyReceiver()
    }

    /**
     * Only on API 26 and higher; when the "firebase_channel" channel does not exist nothing is
     * shown, and when its importance is IMPORTANCE_NONE a dialog offers to open that channel's
     * settings page.
     */
    private fun checkNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val driverNotificationChannel = "firebase_channel"
            val manager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val driverNotification = manager.getNotificationChannel(driverNotificationChannel)

            driverNotification?.let {
                writeLog(TAG, "Channel importance = ${driverNotification.importance}")
                if (driverNotification.importance == NotificationManager.IMPORTANCE_NONE) {
                    val builder = AlertDialog.Builder(this)
                    with(builder) {
                        this.setTitle("Enable push notification")
                        this.setMessage("The app needs to receive notification when Will Call is created. Please enable it in the settings.")
                        this.setPositiveButton("Enable") { _, _ ->
                            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, driverNotification.id);
                            startActivity(intent)

                        }
                        this.create().show()
                    }
                }
            }
        }
    }

    /**
     * Starts a countdown only when no tick is queued, so repeated calls do not restart it. With
     * autoLogOffDelayMin 5 (300 s) and noRouteTimeMillis 120000 ms in the past (120 s), the
     * countdown starts at 180; if more time has passed than the delay, the value is negative and
     * the first tick logs out.
     */
    fun showAutoLogOff() {
        if (!logOffHandler.hasCallbacks(logOffRunnable)) {
            val autoLogOffSecs = getProfilePref.autoLogOffDelayMin * 60
            val lastServerResponseSec =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - getStopsPref.noRouteTimeMillis)
            logOffCountDownSecs = autoLogOffSecs - lastServerResponseSec
            findViewById<View>(R.id.autoLogOffView).visibility = View.VISIBLE
            logOffHandler.post(logOffRunnable)
        }
    }

    /** Set up the navigation drawer header. */
    private fun setHeader(profile: ProfileEnt, primaryColor: Int) {
        /** Header Texts Setup */
        findViewById<TextView>(R.id.navUserName).text = profile.user.fullName(this)
        // The second header line shows the company name from companyPref.
        findViewById<TextView>(R.id.navUserEmail).text = companyPref.companyName
        findViewById<LinearLayout>(R.id.navHeaderView).setBackgroundColor(primaryColor)
    }

    /** Create Menu data and setup adapter */
    private fun setList(profile: ProfileEnt, primaryColor: Int) {
        /** Call To Get Menu and Config List Using Values */
        values = menuList(this, profile.edition)
        list = ListMenuAdapter(
            this, R.layout.list_item_menu, R.id.menuTxt, primaryColor, values
        )

        /** Main Config settings */
        val navOptions =
            NavOptions.Builder().setLaunchSingleTop(true).setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim).build()

        /** Menu List setup */
        findViewById<ListView>(R.id.mainDrawerList).adapter = list
        // Closes the drawer first, then navigates only for rows that have a fragment and are not
        // the current destination; the logout row is detected by matching its title string.
        findViewById<ListView>(R.id.mainDrawerList).setOnItemClickListener { _, _, position, _ ->
            findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)

            // The position maps straight to values because the adapter was built from the same
            // list.
            val activeItem = values[position]
            /** Navigate Between Tabs or Call for Action */
            when {
                /** Navigate to the selected destination if it is not the current one */
                activeItem.hasFragment && inActive(activeItem.id) -> {
                    navController.navigate(activeItem.id, null, navOptions)
                }

                /** This will show Logout Confirmation Dialog Box */
                activeItem.title == getString(R.string.logout) -> showLogoutDialog()
            }
        }
        // Called only after the menu exists; NavController calls a newly added listener with the
        // current destination, so the starting row is highlighted at once.
        setListener(profile)
    }

    private fun setListener(profile: ProfileEnt) {
        /** OnDestinationChangedListener to change Menu Status (Active, InActive) */
        navController.addOnDestinationChangedListener { _, destination, _ ->
            getStopsPref.activeDeliveryPickupScreen = deliveryPickup.contains(destination.id)

            // Keeps exactly one row active by clearing the old one before setting the new one;
            // destinations with no menu row leave the highlight unchanged.
            values.firstOrNull { it.id == destination.id }?.apply {
                values.firstOrNull { it.isActive }?.apply { isActive = false }
                isActive = true
                list?.notifyDataSetChanged()
            }
        }

        /** Observe edition specific data */
        when (profile.edition) {
            // The packages quantity feeds the warehouse row subtitle through
            // packagesQuantityObserver.
            getString(R.string.edition_hello_fresh) -> {
                packagesQuantityLiveData = driverView.getPackagesQuantity(forPickup)
                packagesQuantityLiveData?.observe(this, packagesQuantityObserver)
            }

            // Route details feed routeDetailsObserver, which hides the auto log-off banner.
            getString(R.string.edition_antech) -> {
                routeDetailsLiveData = driverView.routeDetails
                routeDetailsLiveData?.observe(this, routeDetailsObserver)
            }
        }
    }

    /** Check if the given id is inActive. */
    private fun inActive(id: Int) = navController.currentDestination?.id?.let { currentId ->
        id != currentId
    } ?: true

    /** Check if the current Destination is in topLevelDestinations Array. */
    private fun onBack() = topLevelDestinations.any { it == navController.currentDestination?.id }

    /**
     * Production uses the company color for the status bar, sandbox uses yellow, and anything
     * else, including a null server type, uses red.
     */
    private fun setUpServerConnectivity() {
        window.statusBarColor = when (serverPref.data?.type) {
            ServerType.PRODUCTION.data.type -> Color.parseColor(companyPref.primary)
            ServerType.SANDBOX.data.type -> resources.getColor(R.color.sd_yellow)
            else -> resources.getColor(R.color.sd_red)
        }
        // The Retrofit client is reset on every onStart.
        RetrofitClient.resetInstance(applicationContext)
    }

    private fun startTextToSpeech() {
        // Any status other than ERROR counts as success and switches the engine to the device's
        // default locale.
        voiceNotification = TextToSpeech(applicationContext) { status ->
            if (status != TextToSpeech.ERROR) {
                voiceNotification?.language = Locale.getDefault()
                writeLog("TextToSpeechTest", "Good")
            } else {
                writeLog("TextToSpeechTest", "Bad")
            }
        }
    }

    private fun setUpNavigationTheme() {
        // Color.parseColor throws if the stored primary color is not a valid color string.
        val color = Color.parseColor(companyPref.primary)
        window.navigationBarColor = color
        findViewById<Toolbar>(R.id.toolbar)?.background = ColorDrawable(color)
    }

    /**
     * Must run after setContentView, because findNavController looks up the nav host fragment in
     * the inflated layout.
     */
    private fun setupNavigationMenu() {
        val destinations = topLevelDestinations.toSet()
        navController = findNavController(R.id.nav_host_fragment)

        // Passing the drawer layout makes navigateUp open the drawer at top-level destinations.
        appBarConfig = AppBarConfiguration.Builder(destinations)
            .setDrawerLayout(findViewById<DrawerLayout>(R.id.drawer_layout)).setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(navController, appBarConfig)

        // The NavigationView is optional; without it only the toolbar is wired to the
        // NavController.
        findViewById<NavigationView>(R.id.nav_view)?.let {
            NavigationUI.setupWithNavController(it, navController)
        }
    }

    /**
     * Logout is refused while any cached request has CRITICAL priority; otherwise a non-cancelable
     * confirmation is shown and only the positive button starts logout.
     */
    private fun showLogoutDialog() {
        writeLog(TAG, "Logout Clicked")
        CachingRequest.local(this@MainActivity) { cachedRequest ->
            val containsCriticalRequest = cachedRequest.any {
                it.priorityNumber == CachedPriorityType.CRITICAL.data.priority
            }
            if (containsCriticalRequest) {
                writeLog(TAG, "Logout fail due to critical cache request pending")
                Dialogs.showConfirmation(
                    this@MainActivity,
                    getString(R.string.MA_dialog_logout_failure_title),
                    getString(R.string.MA_dialog_logout_failure_message), false,
                    getString(R.string.ok).uppercase(Locale.getDefault()), listener = { _, _ -> })
            } else {
                /** Show logout confirmation dialog with a button callback as action call */
                Dialogs.showConfirmation(
                    this@MainActivity,
                    getString(R.string.MA_dialog_title),
                    getString(R.string.MA_dialog_message),
                    cancelable = false,
                    getString(R.string.MA_dialog_pos),
                    getString(R.string.MA_dialog_neg)
                ) { _, buttonValue ->
                    if (buttonValue == DialogInterface.BUTTON_POSITIVE) {
                        // Disconnection happens before the logout request and whatever its
                        // outcome.
                        ZebraUtils.disconnect()
                        runOnUiThread {
                            if (!isFinishing) Loader.showLoading(
                                this, getString(R.string.MA_loading_log_out)
                            )
                        }
                        /** Log out the driver and hide the loader when done */
                        driverLogout {
                            runOnUiThread {
                                if (!isFinishing) Loader.hideLoading()
                            }
                        }
                    }
                }
            }
        }

    }

    /** Execute a request to logout */
    fun driverLogout(callback: () -> Unit) {
        // On OK, cached requests of OPTIONAL priority are removed, then the callback runs,
        // location updates stop, the login, profile and stops preferences are cleared and the
        // activity finishes; LoginActivity opens only while isForeground is true. On any other
        // result the callback runs, a toast is shown and the driver stays logged in.
        DriverLogout.execute(this@MainActivity) {
            if (it.type == ApiResultType.OK) {
                writeLog(TAG, "Logout Success")
                CachingRequest.removeAllByPriorityType(
                    this,
                    CachedPriorityType.OPTIONAL.data.type
                ) {
                    // Runs before the preferences are cleared, so callers can hide their loader
                    // before the activity finishes.
                    callback()

                    mService?.removeLocationUpdates()

                    loginPref.clear()
                    getProfilePref.clear()
                    getStopsPref.clear()

                    finish()
                    if (isForeground) {
                        LoginActivity.start(this)
                        finish()
                    }

                }
            } else {
                callback()
                writeLog(TAG, "Logout fail due to driver logout request failed")
                showToast(getString(R.string.logout_fail))
            }
        }
    }


    /** Restart location update if the location service is running. */
    fun restartLocationService() {
        // Does nothing when no service is bound.
        mService?.restartLocationUpdates()
    }

    /** ****************************************** ↓ Location Service -- Start ↓ ****************************************** */

    /** Checks for location permission before bind location service */
    fun permissionsBeforeBind(route: RouteEnt? = null) {
        // With a route given, the permission check runs at once; without one, it runs only if the
        // local stop lookup returns non-null, so nothing binds when no stops are stored.
        route?.let {
            checkLocationPermission()
        } ?: run {
            GetStops.local(this@MainActivity) {
                it?.let {
                    checkLocationPermission()
                }
            }
        }
    }

    /** check if permission is granted. */
    fun checkLocationPermission() {
        // A non-empty result means the disclosure popup is shown first; an empty one binds the
        // service right away.
        val listOfPermissions = Permissions.check(this, mPermissions)
        if (listOfPermissions.isNotEmpty()) {
            showLocationDisclosure(listOfPermissions)
        } else {
            bindLocationService()
        }
    }

    /** Show a disclosure popup before requesting the location permission */
    private fun showLocationDisclosure(listOfPermissions: ArrayList<String>) {
        // Shows a full-screen, focusable popup over the drawer layout; Decline only dismisses it,
        // Turn On requests the permissions, and onRequestPermissionsResult dismisses it once the
        // answer arrives.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.fragment_location_disclosure, null)
        popupWindow = PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true)
        ViewUtils.company(this, popupView.findViewById<Button>(R.id.disclosureTurnOn))

        popupWindow?.showAtLocation(
            this.findViewById<DrawerLayout>(R.id.drawer_layout),
            Gravity.CENTER,
            0, 0
        )
        popupWindow?.let { dimBehind(it) }

        popupView.findViewById<Button>(R.id.disclosureDecline).setOnClickListener {
            popupWindow?.dismiss()
        }

        popupView.findViewById<Button>(R.id.disclosureTurnOn).setOnClickListener {
            Permissions.request(this, listOfPermissions, REQUEST_CODE_MAP_PERMISSION)
        }
    }

    /**
     * The root view of a shown popup's content carries WindowManager.LayoutParams, so the cast
     * works only after showAtLocation; the flag and 0.7 dim amount darken the activity behind it.
     */
    fun dimBehind(popupWindow: PopupWindow) {
        val container = popupWindow.contentView.rootView
        val context = popupWindow.contentView.context
        val wm = context.getSystemService(WINDOW_SERVICE) as WindowManager
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = 0.7f
        wm.updateViewLayout(container, p)
    }

    /** Binds the location service. */
    private fun bindLocationService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the intent is kept in
        // mLocationIntent.
        with(Intent(this@MainActivity, LocationUpdatesService::class.java)) {
            mLocationIntent = this
            bindService(this, mServiceConnection, BIND_AUTO_CREATE)
        }
    }

    /** Callbacks for service binding, passed to bindService(). */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // The session expiry is set before updates, push notifications and request caching are
        // started on the service.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            service as LocationUpdatesService.LocalBinder
            mService = service.service
            locationService = mService
            mService?.apply {
                expireSession = this@MainActivity.loginPref.secsExpiration
                requestLocationUpdates()
                startPushNotifications(this@MainActivity.voiceNotification)
                startCachingRequest()
            }

            mBound = true
        }

        // Android calls this only when the connection is lost unexpectedly, not for the
        // unbindService call in onStop.
        override fun onServiceDisconnected(name: ComponentName) {
            /** Called when the connection to the service is lost. */
            mService = null
            mBound = false
        }
    }

    /**
     * Implemented by screens that want each location fix; the receiver passes it through
     * mLocationListener.
     */
    interface LocationListener {
        fun onNewLocation(location: Location)
    }

    /**
     * Re-adds the observers removed in onPause and registers the receiver for the app location
     * action and Bluetooth ACTION_FOUND.
     */
    override fun onResume() {
        super.onResume()
        isForeground = true
        packagesQuantityLiveData?.observe(this, packagesQuantityObserver)
        routeDetailsLiveData?.observe(this, routeDetailsObserver)
        with(IntentFilter()) {
            addAction("com.lantetor.sprinthub.driverapp.broadcast")
            addAction(BluetoothDevice.ACTION_FOUND)
            LocalBroadcastManager.getInstance(this@MainActivity)
                .registerReceiver(myReceiver!!, this)
        }

        /** Close all the possible open view. */
        popupWindow?.dismiss()
    }

    /**
     * Mirrors onResume, so observers and the receiver are active only while the activity is in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        /** Remove observers. */
        packagesQuantityLiveData?.removeObservers(this)
        routeDetailsLiveData?.removeObservers(this)

        /** Close all the possible open view. */
        popupWindow?.dismiss()

        /** set isForeground state to false. */
        isForeground = false

        /** Unregister status broadcaster. */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver!!)
    }

    /**
     * Unbinds in onStop, while onStart does not bind; binding happens again only through
     * permissionsBeforeBind or checkLocationPermission.
     */
    override fun onStop() {
        super.onStop()
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
    }

    /** Receiver for location updates from the foreground service and for found Bluetooth devices */
    private inner class MyReceiver : BroadcastReceiver() {
        /**
         * A location broadcast with no extra sets mLocation to null and does not notify the
         * listener.
         */
        override fun onReceive(context: Context, intent: Intent) {
            intent.let {
                when (intent.action) {
                    "com.lantetor.sprinthub.driverapp.broadcast" -> {
                        it.getParcelableExtra<Location>("com.lantetor.sprinthub.driverapp.location").apply {
                            mLocation = this
                            if (this != null) {
                                mLocationListener?.onNewLocation(this)
                            }
                        }
                    }
                    BluetoothDevice.ACTION_FOUND -> {
                        // The found device, possibly null, is handed to BluetoothUtils.
                        val device = it.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        BluetoothUtils.setDevice(device)
                    }
                }
            }
        }
    }

    /**
     * Handles only REQUEST_CODE_MAP_PERMISSION: it collects names of denied permissions, records a
     * user event for the location permission, then shows a settings dialog or binds the service,
     * and finally forwards the result to the nav host's fragments.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_MAP_PERMISSION) {
            /** Checks if the permission has been granted for the map. */
            var btnNotice = false
            // Starts as one space, and each denial appends a newline, a tab and a label; camera
            // and location denied give " \n\t<camera label>\n\t<location label>".
            var noticeMessage = " "

            grantResults.forEachIndexed { index, result ->
                /** Get permission. */
                val permission = permissions[index]

                /** Check the result. */
                if (result != PackageManager.PERMISSION_GRANTED) {
                    btnNotice = true
                    noticeMessage += "\n\t" + when (permission) {
                        Manifest.permission.CAMERA -> getString(R.string.SA_permission_camera)
                        Manifest.permission.ACCESS_FINE_LOCATION -> getString(R.string.SA_permission_location)
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> getString(R.string.SA_permission_storage)
                        else -> " "
                    }
                }

                /** Record the location permission result as a user event. */
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                    /** Check the status of the location service (on/off). */
                    val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                    val isGPSOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val isNetworkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                    /** Check the result. */
                    val isGranted =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

                    /** Track the event. */
                    val request = CreateUserEventReq(
                        UserEventType.LOCATION_ENABLED.value,
                        isGranted.toString(),
                        DateUtils.currentUtc(this),
                        mLocation?.latitude,
                        mLocation?.longitude
                    )
                    // Queued at IMPORTANT priority with an empty callback, so the outcome is not
                    // checked here.
                    CreateUserEvent.enqueue(this, request, CachedPriorityType.IMPORTANT) {}
                }
            }

            /** Check the permissions result and show settings card for permission or bind services. */
            if (btnNotice) {
                // Positive opens the app settings; negative runs permissionsBeforeBind again,
                // which shows the disclosure once more if stops are stored.
                Dialogs.showConfirmation(this,
                    getString(R.string.SA_dialog_title),
                    String.format(getString(R.string.SA_dialog_message), noticeMessage),
                    cancelable = false,
                    getString(R.string.SA_dialog_pos),
                    getString(R.string.SA_dialog_neg),
                    listener = { _, buttonValue ->
                        when (buttonValue) {
                            DialogInterface.BUTTON_POSITIVE -> MobileUtils.applicationSettings(
                                this
                            )
                            DialogInterface.BUTTON_NEGATIVE -> permissionsBeforeBind()
                        }
                    })
            } else {
                // Also reached when grantResults is empty, for example after an interrupted
                // request.
                bindLocationService()
            }

            /** Close all the possible open view. */
            popupWindow?.dismiss()

            /** Propagate permission result to fragment */
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.fragments?.forEach {
                // Fragments inside the nav host get the same request code and results.
                it.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }

        }
    }


    /**
     * Gallery results go to the fragments directly in supportFragmentManager; a Bluetooth enable
     * result of RESULT_OK starts device discovery, and any other result shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ATTACH_FROM_GALLERY_REQUEST_CODE) {
            (supportFragmentManager.fragments.filterNotNull()).forEach {
                it.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == BluetoothUtils.BT_ENABLE_REQUEST_CODE) {
            /** Result of the request to enable Bluetooth */
            if (resultCode == RESULT_OK) {
                writeLog(TAG, "Bluetooth enabled")
                BluetoothUtils.findDevices(this)
            } else {
                writeLog(TAG, "Bluetooth not enabled")
                showToast("Bluetooth not enabled")
            }
        }
    }

    /**
     * Needs a geocode on RouteFragment.destination, otherwise it shows the location-not-found
     * toast. Modes map to "d", "b", "r" and "w", and unknown values fall back to "d"; the
     * coordinates and mode fill the map URI resource.
     */
    override fun onItemClick(item: String) {
        Log.d("BaseFragment", "Clicked ${item}")
        RouteFragment.destination?.contact?.address?.geocode?.let {
            val msg = getString(R.string.google_map_not_found)
            val mode = when (item) {
                GoogleDirectionsMode.DRIVE.value -> "d"
                GoogleDirectionsMode.BIKE.value -> "b"
                GoogleDirectionsMode.TRANSIT.value -> "r"
                GoogleDirectionsMode.WALK.value -> "w"
                else -> "d"
            }
            val uri = String.format(getString(R.string.google_map_uri), it.latitude.toString(), it.longitude.toString(), mode)
            val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            mapIntent.setPackage(getString(R.string.google_map_package))
            // Opens the map only if an activity resolves for the intent restricted to that
            // package, then performs a back press; otherwise a toast says the map app was not
            // found.
            if (mapIntent.resolveActivity(packageManager) != null) {
                startActivity(mapIntent)
                onBackPressed()
                return
            }

            showToast(msg)
            return
        }

        val msg = getString(R.string.destination_location_not_found)
        showToast(msg)
    }

    private class LogoutRunnable(context: WeakReference<Context>) : Runnable {
        override fun run() {
        }
    }

}
