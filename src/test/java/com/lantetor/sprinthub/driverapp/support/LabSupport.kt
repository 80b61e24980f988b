/*
 * Drives a laboratory route through its screens. It holds the positions of the seeded stops,
 * arrives at a stop with a GPS fix and a tap, passes the vehicle checklist, and taps, types into
 * and reads the current screen. Each stop is a Triple of name, latitude and longitude: the name is
 * what the route list shows and the coordinates go to fix. departLab needs nothing but a logged-in
 * MainActivity, because it grants the device permissions and binds the location service before it
 * opens the route and arrives at the depot. Helpers on the backend side change route 1001's orders
 * or read the codes the backend has issued.
 */
package com.lantetor.sprinthub.driverapp.support

import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Stops of the laboratory route 1001 (seed): name to GPS position. */
val LAB_DEPOT = Triple("North Lab Courier Depot", 40.0012, -82.9301)
val LAB_CLINIC = Triple("Northside Animal Clinic", 39.9975, -83.0071)
val LAB_CLINIC2 = Triple("Lakeview Veterinary Hospital", 40.0512, -83.0203)
val LAB_MEET = Triple("LH-SOUTH-01", 40.2987, -83.068) // the hand-off pickup, titled by its linehaul route
val LAB_LAB = Triple("North Lab Diagnostics", 40.0067, -83.0305)
/** Linehaul route 1002: its depot and the meet point it shares with route 1001. */
val LH_DEPOT = Triple("South Lab Depot", 39.8869, -82.983)
/**
 * Same coordinates as LAB_MEET, so one fix places the driver at the meet point of both routes.
 */
val LH_MEET = Triple("Route 9 Meet Point", 40.2987, -83.068)

/** The driver at the stop's position taps its ARRIVE (the list drops taps within 1 s of the last one, so time moves on first). */
fun AppTest.arriveAt(main: MainActivity, stop: Triple<String, Double, Double>) {
    // fix needs startDevice to have run, because it reads the service that startDevice stored.
    fix(stop.second, stop.third)
    // 2 s is more than the 1 s window, so a tap right after another one still counts.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    tapStopNamed(main, stop.first, R.id.routeArriveBtn)
}

/** J16/J17 from the route screen: arrive at the depot, pass the required checklist items, and wait for the route to start. */
fun AppTest.departLab(main: MainActivity, depot: Triple<String, Double, Double> = LAB_DEPOT) {
    // The order matters: the service must be bound before fixes arrive, and the route list must be
    // open before a stop can be tapped.
    startDevice(main)
    openRoute(main)
    depart(main, depot)
}

fun AppTest.depart(main: MainActivity, depot: Triple<String, Double, Double>) {
    arriveAt(main, depot)
    passChecklist(main)
    // The depot counts as left once looking it up by name with stopIndex throws, provided the
    // backend also holds an arrival record.
    waitUntil("route started") { records("arrivals").isNotEmpty() && runCatching { stopIndex(main, depot.first) }.isFailure }
}

/** J17: every required item of the vehicle checklist accepted, then Submit. */
fun AppTest.passChecklist(main: MainActivity) {
    // The dialog fragment has a view only after its transaction has run.
    waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
    val checklist = (main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") as DialogFragment).requireView()
    val items = checklist.findViewById<ExpandableListView>(R.id.checklistVehicleList)
    for (c in 0 until items.expandableListAdapter.getChildrenCount(0)) items.child(0, c).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
    // Returns straight after Submit without waiting; callers wait for its effects.
    checklist.findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
}

/**
 * A simple class name such as "RouteFragment", or null while no fragment is shown.
 */
fun AppTest.screen(main: MainActivity): String? = main.currentFragment()?.javaClass?.simpleName
fun AppTest.waitScreen(main: MainActivity, name: String) = waitUntil("$name shown") { screen(main) == name }
/**
 * Empty when nothing is shown; otherwise the visible, non-blank texts in layout order.
 */
fun AppTest.screenTexts(main: MainActivity): List<String> = main.currentFragment()?.view?.texts() ?: emptyList()

/** Taps view [id] of the current screen. */
fun AppTest.tap(main: MainActivity, id: Int) {
    // The !! fails when no fragment is shown; settle(100) gives the click's posted work 100 ms.
    main.currentFragment()!!.requireView().findViewById<View>(id).performClick()
    settle(100)
}

/** Taps the row of list [listId] whose texts include [name], once the list (which may load over the network) shows it. */
fun AppTest.tapRow(main: MainActivity, listId: Int, name: String) {
    val list = main.currentFragment()!!.requireView().findViewById<ListView>(listId)
    // row() draws every row anew to read its texts, so it reflects the adapter's current data; it
    // is null while there is no adapter or no row matches.
    fun row() = list.adapter?.let { a -> (0 until a.count).firstOrNull { a.getView(it, null, list).texts().contains(name) } }
    waitUntil("row $name listed") { row() != null }
    // The position is searched for again after the wait rather than kept from inside it.
    val i = row()!!
    list.performItemClick(list.adapter.getView(i, null, list), i, 0)
    settle(100)
}

/** The quantity dialog of item [name] in list [listId], answered with [qty]. */
fun AppTest.enterQuantity(main: MainActivity, listId: Int, name: String, qty: Int) {
    // tapRow waits for the row, so the list may still be loading when this is called.
    tapRow(main, listId, name)
    // The tapped row is expected to have opened an input dialog, which answerInput fills and
    // confirms.
    answerInput(qty.toString())
}

/** The codes the stand-in has generated and not yet seen used (proximity, hand-off, blind count...). */
fun AppTest.serverCodes() = server.state.getAsJsonObject("records").getAsJsonObject("activeCodes")

/** Sets orders of route 1001 to [status] on the stand-in, as the dispatch side records work done earlier. */
fun AppTest.labOrders(status: String, vararg ids: Int) = editTenant("NLAB") { t ->
    ids.forEach { t.item("routes", 1001).item("orders", it).addProperty("status", status) }
}

/** Row [pos] of a RecyclerView as its adapter binds it (the host lays out no rows off screen). */
fun androidx.recyclerview.widget.RecyclerView.row(pos: Int): View = adapter!!.let { a ->
    a.createViewHolder(this, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
}
/**
 * Binds every position in turn, each into a new holder; the views are never attached to the list.
 */
fun androidx.recyclerview.widget.RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map { row(it) }

/** Types [text] into field [id] of the current screen. */
fun AppTest.typeIn(main: MainActivity, id: Int, text: String) =
    main.currentFragment()!!.requireView().findViewById<android.widget.EditText>(id).setText(text)

