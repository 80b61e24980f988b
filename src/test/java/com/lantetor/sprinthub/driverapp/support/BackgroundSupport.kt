/*
 * Plays the part of the system and Play services around the app, so tests can cover location
 * tracking, loss of connectivity and spoken announcements. The location service is built by
 * Robolectric, and its binder is registered so that bindService hands it over. GPS fixes go into
 * the service's private LocationCallback by reflection, which requires main.mService to be bound
 * first. Connectivity changes keep the last online NetworkInfo in a file-level variable, so
 * restoring the network brings back the same info.
 */
package com.lantetor.sprinthub.driverapp.support

import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import android.widget.ExpandableListView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

/** Like waitUntil, but the main looper's clock keeps pace with the wall clock, so the service's 2-s queue loop and other timers run. */
fun AppTest.waitTicking(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) =
    waitUntil(what, timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); done() }

/** Lets [ms] of time pass with the timers running. */
fun AppTest.tickFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitTicking("$ms ms") { System.currentTimeMillis() > end } }

/** J38, the host's part of bindService: the system creates LocationUpdatesService and hands MainActivity its binder. */
fun AppTest.hostLocationService(): LocationUpdatesService =
    Robolectric.buildService(LocationUpdatesService::class.java).create().get().also {
        // The binder comes from the service's own onBind; without this registration Robolectric
        // would connect MainActivity's bindService to nothing.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), it.onBind(Intent()))
    }

/** J38: the driver turns location on in MainActivity's disclosure popup and the system grants what it asked for. */
fun AppTest.acceptLocationDisclosure(main: MainActivity) {
    // The disclosure is a PopupWindow, which the shadow application records as its latest popup.
    waitUntil("location disclosure shown") { shadowOf(app).latestPopupWindow?.isShowing == true }
    shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.disclosureTurnOn).performClick()
    // lastRequestedPermission holds what the activity passed to requestPermissions, so exactly
    // those permissions are granted.
    val asked = shadowOf(main).lastRequestedPermission
    shadowOf(app).grantPermissions(*asked.requestedPermissions)
    // Robolectric does not deliver the permission result itself, so it is fed in here; the
    // IntArray is all zeros, which is PackageManager.PERMISSION_GRANTED for each permission.
    main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    // mService is set once the activity's connection receives the binder.
    waitUntil("location service bound") { main.mService != null }
}

/** J16/J17 from the departure tab: start the route, pass the required checklist items, wait until the start point is reached. */
fun AppTest.startRouteWithChecklist(main: MainActivity) {
    // The button is looked up on the current fragment, so the departure tab must be showing; the
    // !! fails otherwise.
    main.currentFragment()!!.requireView().findViewById<View>(R.id.startRouteBtn).performClick()
    // The dialog fragment has a view only after the fragment manager has run its transaction.
    waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
    val checklist = (main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") as DialogFragment).requireView()
    val items = checklist.findViewById<ExpandableListView>(R.id.checklistVehicleList)
    // Only group 0 of the checklist is walked, and the action view of each of its children is
    // clicked once.
    for (c in 0 until items.expandableListAdapter.getChildrenCount(0)) items.child(0, c).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
    checklist.findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
    // The route counts as started once the backend holds at least one arrival record and the
    // checklist dialog has left the fragment manager.
    waitUntil("route started") { records("arrivals").isNotEmpty() && main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") == null }
}

/** A fix as Play services' fused provider hands it to the bound service's own LocationCallback. */
fun AppTest.locate(main: MainActivity, lat: Double, lng: Double) {
    // mLocationCallback is private, so it is read by reflection; Field.get throws
    // NullPointerException while main.mService is still null.
    val callback = LocationUpdatesService::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }.get(main.mService)
    (callback as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").apply {
        // The fix is stamped with the wall clock, which startBackend also set on the device clock.
        latitude = lat; longitude = lng; time = System.currentTimeMillis() })))
    // 50 ms lets the service's handling of the fix reach the main looper.
    settle(50)
}

/** Degrees of latitude for [m] metres going north. */
fun north(m: Double) = m / 111_195.0

/**
 * Holds state between calls: network(false) stores the info that network(true) puts back, so
 * calling with true before any false leaves no active network.
 */
private var onlineInfo: NetworkInfo? = null

/** The phone loses or regains its network: the connectivity state changes and the system calls the registered callbacks. */
fun AppTest.network(up: Boolean) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // The info is captured only when going down, while it is still the active one.
    if (!up) onlineInfo = cm.activeNetworkInfo
    shadowOf(cm).setActiveNetworkInfo(if (up) onlineInfo else null)
    // Every registered callback hears the change, each time with a new Network of id 1.
    shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }
    // settle lets work the callbacks posted reach the UI.
    settle(50)
}

/** Everything spoken through MainActivity's TextToSpeech engine (the screens and the SignalR announcer share it). */
fun spoken(main: MainActivity): List<String> = shadowOf(main.voiceNotification).spokenTextList
