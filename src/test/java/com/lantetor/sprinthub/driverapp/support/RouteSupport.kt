/*
 * Drives the route screen and calls the app's request classes directly, for rules tests. The
 * screen helpers find drawer entries and stop rows by the texts their views draw, using texts(),
 * which collects visible, non-blank TextView texts depth-first. session and fetchRoute skip the
 * screens: they take a token from the backend's handler, point ServerPreferences and
 * RetrofitClient at the server, and wait on the app's callback-style calls with awaitCall. gps
 * writes the position to LoginPreferences and then broadcasts it.
 */
package com.lantetor.sprinthub.driverapp.support

import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.retrofit.RetrofitClient
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.response.GetStopsRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock

/** The drawer's menu entry titled [title] (J15 "Route"/"Delivery", J14 "Select route", ...). */
fun AppTest.openMenu(main: MainActivity, title: String) {
    val list = main.findViewById<ListView>(R.id.mainDrawerList)
    // Each row is drawn anew and matched on all its texts, so the title may appear anywhere in the
    // row; first throws when no row shows it.
    val i = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).texts().contains(title) }
    list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    // No screen is awaited here; callers wait for the screen they expect.
    settle(100)
}

/** J15: opens the route screen from the drawer and waits until GetStops has filled its stop list (and, in laboratory, J24 is answered). */
fun AppTest.openRoute(main: MainActivity, title: String = app.getString(R.string.route)): RouteFragment {
    openMenu(main, title)
    // A null adapter counts as zero groups, because the elvis applies before the comparison.
    waitUntil("route list shown") { main.currentFragment() is RouteFragment && stopList(main).expandableListAdapter?.groupCount ?: 0 > 0 }
    // When the cancelled-orders dialog is up, its acknowledge button is pressed; when it is
    // absent, the wait below passes at once.
    val cancelled = main.supportFragmentManager.findFragmentByTag("UpdateOrdersFragment") as? DialogFragment
    cancelled?.requireView()?.findViewById<View>(R.id.updateOrdersAcknowledge)?.performClick()
    waitUntil("cancelled orders acknowledged") { cancelled?.isAdded != true }
    // The cast fails if acknowledging led away from the route screen.
    return main.currentFragment() as RouteFragment
}

fun stopList(main: MainActivity): ExpandableListView = main.findViewById(R.id.routeList)

/** The texts of stop row [group] as the list draws it. */
fun stopRow(main: MainActivity, group: Int): List<String> =
    stopList(main).expandableListAdapter.getGroupView(group, false, null, FrameLayout(main)).texts()

/** The action row (DIRECTION, ARRIVE, ...) the list draws under stop [group]. */
fun stopButtons(main: MainActivity, group: Int): View =
    stopList(main).expandableListAdapter.getChildView(group, 0, true, null, FrameLayout(main))

/**
 * Views that are invisible or gone drop their whole subtree; an EditText counts as a TextView.
 */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    // Children are read in index order, so the texts come out in layout order.
    this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The driver's GPS position as LocationUpdatesService hands it on: stored in LoginPreferences and broadcast. */
fun AppTest.gps(latitude: Double, longitude: Double) {
    // The preferences are written first, so whatever handles the broadcast reads the same
    // position.
    LoginPreferences.getInstance(app).currentLocation = Geocode(latitude, longitude)
    val fix = Location("gps").apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
    // The action and extra names must match those the app's receiver listens for.
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        Intent("com.lantetor.sprinthub.driverapp.broadcast").putExtra("com.lantetor.sprinthub.driverapp.location", fix))
}

/** Taps button [id] (R.id.routeArriveBtn, routeDirectionBtn, ...) of stop [group]. */
fun AppTest.tapStop(main: MainActivity, group: Int, id: Int) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // ARRIVE drops taps within 1 s of uptime
    // The action row is drawn anew each time, so the click reaches whatever listeners the adapter
    // attaches while drawing it.
    stopButtons(main, group).findViewById<View>(id).performClick()
    settle(100)
}

/** Waits for one of the app's callback-style calls (GetStops.local, GetProfile.execute, ...) and returns what it hands back. */
fun <T> AppTest.awaitCall(what: String, call: ((T) -> Unit) -> Unit): T {
    // The value is boxed in an array next to a separate done flag, so a callback that hands back
    // null still ends the wait.
    val box = arrayOfNulls<Any?>(1)
    var done = false
    // The call may answer synchronously, in which case done is already true at the first check.
    call { box[0] = it; done = true }
    waitUntil(what) { done }
    // The cast is unchecked, so a wrong T fails only where the caller uses the value.
    @Suppress("UNCHECKED_CAST") return box[0] as T
}

/**
 * For rules tests: a driver's session as J5 leaves it, without the screens: the stand-in's token, the tenant server
 * in ServerPreferences, and the profile fetched and stored by the app's own GetProfile.
 */
fun AppTest.session(user: String, password: String) {
    // The handler is called in the same process, not over HTTP; second is the reply's JSON body.
    val auth = server.backend.handle("POST", "/api/TokenAuth/AuthenticateDriver", emptyMap(), null,
        """{"userNameOrEmailAddress":"$user","password":"$password"}""").second
    // Both host fields of ServerAccess point to the same server.
    ServerPreferences.getInstance(app).data = ServerAccess(server.url, server.url, ServerType.DEVELOPMENT.data.type)
    // Resetting the client after the preferences change makes later calls use the new server.
    RetrofitClient.resetInstance(app)  // as choosing the company does
    // Read from result.session.accessToken of the reply; any missing part throws.
    LoginPreferences.getInstance(app).authToken = auth.getAsJsonObject("result").getAsJsonObject("session").get("accessToken").asString
    // The !! throws when the reply carries no data or no result, which fails the test on an error
    // reply.
    val profile = awaitCall<ApiResult<ApiResponse<ProfileEnt>>>("profile") { GetProfile.execute(app, it) }.data!!.result!!
    awaitCall<Unit>("profile stored") { done -> GetProfile.setLocal(app, profile) { done(Unit) } }
}

/** The session's route as the app's GetStops fetches and maps it (not yet stored). */
fun AppTest.fetchRoute(): RouteEnt =
    awaitCall<ApiResult<ApiResponse<GetStopsRes>>>("stops") { GetStops.execute(app, it) }.data!!.result!!.toRouteEnt(app)!!
