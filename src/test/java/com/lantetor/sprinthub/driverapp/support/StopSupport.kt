package com.lantetor.sprinthub.driverapp.support

import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity

/** Index of the stop row whose texts include [name]. */
fun stopIndex(main: MainActivity, name: String): Int = stopList(main).let { l ->
    (0 until l.expandableListAdapter.groupCount).firstOrNull { stopRow(main, it).contains(name) } ?: throw AssertionError("no stop row $name")
}

/** Taps the button [id] (R.id.routeCallBtn, routeTextBtn, routeDetailsBtn...) of the stop row named [name]. */
fun AppTest.tapStopNamed(main: MainActivity, name: String, id: Int) {
    stopButtons(main, stopIndex(main, name)).findViewById<View>(id).performClick()
    settle(100)
}

/** Child [child] of group [group] of an expandable list, as the list draws it. */
fun ExpandableListView.child(group: Int, child: Int): View = expandableListAdapter.getChildView(group, child, false, null, FrameLayout(context))

/** J23: the will-call dialog's view once it shows. */
fun AppTest.newOrders(main: MainActivity): View {
    waitUntil("new orders shown") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment")?.view != null }
    settle(200)
    return main.supportFragmentManager.findFragmentByTag("NewOrdersFragment")!!.requireView()
}
