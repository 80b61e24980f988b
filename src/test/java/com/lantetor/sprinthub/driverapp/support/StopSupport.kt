/*
 * Test helpers that work the driver app's stop list, will-call dialog and incident form, and that
 * edit tenant data so laboratory route 1001 is already under way. Stops are found by the texts
 * their rows show, and a missing row fails with an AssertionError. The helpers that wait or pause
 * extend AppTest, and the JSON helpers change the objects they are given in place.
 */
package com.lantetor.sprinthub.driverapp.support

import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import java.time.Instant

/** Index of the stop row whose texts include [name]. */
fun stopIndex(main: MainActivity, name: String): Int = stopList(main).let { l ->
    (0 until l.expandableListAdapter.groupCount).firstOrNull { stopRow(main, it).contains(name) } ?: throw AssertionError("no stop row $name")
}

/** Taps the button [id] (R.id.routeCallBtn, routeTextBtn, routeDetailsBtn...) of the stop row named [name]. */
fun AppTest.tapStopNamed(main: MainActivity, name: String, id: Int) {
    // The button is looked up inside that row's button view, so the same id in other rows is never
    // clicked.
    stopButtons(main, stopIndex(main, name)).findViewById<View>(id).performClick()
    settle(100)
}

/** Child [child] of group [group] of an expandable list, as the list draws it. */
fun ExpandableListView.child(group: Int, child: Int): View = expandableListAdapter.getChildView(group, child, false, null, FrameLayout(context))

/** J23: the will-call dialog's view once it shows. */
fun AppTest.newOrders(main: MainActivity): View {
    // Polls for the fragment by its tag until its view exists, which the !! and requireView below
    // rely on.
    waitUntil("new orders shown") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment")?.view != null }
    settle(200)
    return main.supportFragmentManager.findFragmentByTag("NewOrdersFragment")!!.requireView()
}

/** Sets a stand-in stop's ETA window. */
fun JsonObject.etaWindow(from: Instant, to: Instant) {
    addProperty("etaStart", "$from"); addProperty("etaEnd", "$to")
}

/** The stand-in's laboratory route 1001 under way: departed, start point reached, driver clocked in; the clinics' ETA windows are now. */
fun AppTest.labRouteUnderway() = editTenant("NLAB") { t ->
    val now = Instant.now()
    val route = t.item("routes", 1001)
    route.addProperty("departure", "$now")
    route.item("stops", 10).addProperty("arrived", "$now")
    // 1800 seconds either side of now gives stops 11 and 12 a one-hour window centred on the
    // test's current time.
    for (stop in listOf(11, 12)) route.item("stops", stop).etaWindow(now.minusSeconds(1800), now.plusSeconds(1800))
    // A null logoutTime leaves the time sheet open, so the driver counts as clocked in.
    t.item("drivers", 11).add("timeSheet", com.google.gson.JsonParser.parseString("""{"id":11001,"loginTime":"$now","logoutTime":null}"""))
}

/** J25: on a stop screen, the driver opens the incident form. */
fun AppTest.openIncident(main: MainActivity) {
    main.currentFragment()!!.requireView().findViewById<View>(R.id.orderIncidentBtn).performClick()
    waitUntil("incident form") { main.currentFragment()?.javaClass?.simpleName == "OrderIncidentFragment" }
}

/** J25: picks incident [type] in the form's spinner and describes it. */
fun describeIncident(main: MainActivity, type: String, content: String) {
    val spinner = main.findViewById<android.widget.Spinner>(R.id.incidentOrderType)
    // Each row is drawn and matched on its texts, so the label the spinner shows selects the
    // entry; first throws NoSuchElementException when no row shows type.
    spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getView(it, null, spinner).texts().contains(type) })
    main.findViewById<android.widget.EditText>(R.id.incidentOrderContent).setText(content)
}
