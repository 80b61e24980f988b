/*
 * Tests activating a route from the drawer's Select route screen. The expandable list is read
 * through its adapter: two groups, and each row's text is "id - name". Tapping a route in the
 * collapsed second group asks for confirmation. Confirming sets it active on the server and in the
 * local profile, and it gains the marker view that the other routes lack. Tapping the active route
 * again only shows a toast.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.db
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.openMenu
import com.lantetor.sprinthub.driverapp.support.serverItem
import com.lantetor.sprinthub.driverapp.support.toastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J14: the drawer's "Select route" lists the routes by load date; the driver activates tomorrow's route. */
class J14SelectRouteTest : AppTest() {
    @Test
    fun selectAndActivateARoute() {
        val main = logInLaboratory()
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        val list = main.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
        // The wait ends only once both groups are loaded, since the adapter fills after the
        // fragment opens.
        waitUntil("routes listed") { list.expandableListAdapter?.groupCount == 2 }
        val a = list.expandableListAdapter
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // adapter's current state.
        fun row(g: Int, c: Int) = a.getChildView(g, c, false, null, list)
        val rows = (0 until 2).map { g -> (0 until a.getChildrenCount(g)).map { row(g, it).findViewById<TextView>(R.id.childItemDateTxt).text.toString() } }
        assertEquals(listOf(listOf("1001 - LAB-AM-01", "1002 - LH-SOUTH-01"), listOf("1003 - LAB-PM-01")), rows)
        // Only the first group starts expanded; the second must be expanded before its child can
        // be tapped.
        assertTrue(list.isGroupExpanded(0))
        assertFalse(list.isGroupExpanded(1))
        fun tap(g: Int, c: Int) {
            // performItemClick needs a flat list position. The group and child are packed and
            // converted with getFlatListPosition, which is why expandGroup(1) comes first.
            list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
            settle(100)
        }

        list.expandGroup(1)
        tap(1, 0)
        waitUntil("confirmation") { dialogMessage() == app.getString(R.string.set_active_route) }
        clickDialog()
        // childItemDateQuantityTxt turns visible on the active route's row only.
        waitUntil("route 1003 active") { row(1, 0).findViewById<View>(R.id.childItemDateQuantityTxt).visibility == View.VISIBLE }
        assertEquals(1003, serverItem("NLAB", "vehicles", 201).get("activeRouteId").asInt)
        // The activation is kept both on the server's vehicle 201 and in the local profile.
        assertEquals(1003, db { selectProfileRouteId() })
        assertEquals(View.GONE, row(0, 0).findViewById<View>(R.id.childItemDateQuantityTxt).visibility)
        tap(1, 0)
        // Tapping the already active route changes nothing and shows a toast with its id and name.
        assertEquals(app.getString(R.string.route_currently_active).format(1003, "LAB-PM-01"), toastText())
    }
}
