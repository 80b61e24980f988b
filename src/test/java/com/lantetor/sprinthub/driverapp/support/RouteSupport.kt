package com.lantetor.sprinthub.driverapp.support

import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment

/** The drawer's menu entry titled [title] (J15 "Route"/"Delivery", J14 "Select route", ...). */
fun AppTest.openMenu(main: MainActivity, title: String) {
    val list = main.findViewById<ListView>(R.id.mainDrawerList)
    val i = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).texts().contains(title) }
    list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    settle(100)
}

/** J15: opens the route screen from the drawer and waits until GetStops has filled its stop list. */
fun AppTest.openRoute(main: MainActivity, title: String = app.getString(R.string.route)): RouteFragment {
    openMenu(main, title)
    waitUntil("route list shown") { main.currentFragment() is RouteFragment && stopList(main).expandableListAdapter?.groupCount ?: 0 > 0 }
    val cancelled = main.supportFragmentManager.findFragmentByTag("UpdateOrdersFragment") as? androidx.fragment.app.DialogFragment
    cancelled?.requireView()?.findViewById<View>(R.id.updateOrdersAcknowledge)?.performClick() // J24 asks first in laboratory
    waitUntil("cancelled orders acknowledged") { cancelled?.isAdded != true }
    return main.currentFragment() as RouteFragment
}

fun stopList(main: MainActivity): ExpandableListView = main.findViewById(R.id.routeList)

/** The texts of stop row [group] as the list draws it. */
fun stopRow(main: MainActivity, group: Int): List<String> = stopList(main).let { l ->
    l.expandableListAdapter.getGroupView(group, false, null, FrameLayout(main)).texts()
}

/** The action row (DIRECTION, ARRIVE, ...) the list draws under stop [group]. */
fun stopButtons(main: MainActivity, group: Int): View = stopList(main).let { l ->
    l.expandableListAdapter.getChildView(group, 0, true, null, FrameLayout(main))
}

fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The driver's GPS position as LocationUpdatesService hands it on: stored in LoginPreferences and broadcast. */
fun AppTest.gps(latitude: Double, longitude: Double) {
    com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).currentLocation =
        com.lantetor.sprinthub.driverapp.models.shared.Geocode(latitude, longitude)
    val fix = android.location.Location("gps").apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
        android.content.Intent("com.lantetor.sprinthub.driverapp.broadcast").putExtra("com.lantetor.sprinthub.driverapp.location", fix))
}

/** Taps button [id] (R.id.routeArriveBtn, routeDirectionBtn, ...) of stop [group]. */
fun AppTest.tapStop(main: MainActivity, group: Int, id: Int) {
    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1)) // ARRIVE drops taps within 1 s of uptime
    stopButtons(main, group).findViewById<View>(id).performClick()
    settle(100)
}
