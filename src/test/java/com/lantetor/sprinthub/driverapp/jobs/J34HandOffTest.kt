/*
 * Follows a container hand-off between two routes of the same vehicle. Dispatch is edited so the
 * vehicle runs linehaul route 1002 first, with its clinic pickup already done. The driver delivers
 * at the meet point, which records one container hand-off and shows route 1002 as a QR code. The
 * driver then selects lab route 1001 and arrives at the same meet on the pickup side. There the
 * driver enters the code from the toast and adds the containers to the route, which records a
 * second hand-off and a pickup.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.widget.ExpandableListView
import android.widget.ImageView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class J34HandOffTest : AppTest() {
    @Test
    fun linehaulHandsOffAtMeetPointAndLabRouteTakesItOver() {
        editTenant("NLAB") { t -> // dispatch: the driver runs the linehaul first, its clinic pickup done
            t.item("vehicles", 201).addProperty("activeRouteId", 1002)
            t.item("routes", 1002).addProperty("vehicleId", 201)
            t.item("routes", 1002).item("orders", 4101).addProperty("status", "PICKED_UP")
        }
        val main = logInLaboratory()
        departLab(main, LH_DEPOT)
        arriveAt(main, LH_MEET) // delivery side
        waitScreen(main, "LpHandOffSummaryFragment")
        tap(main, R.id.ldHandOffSummaryNextBtn)
        waitScreen(main, "LpHandOffDetailsFragment")
        waitUntil("item summary") { screenTexts(main).containsAll(listOf("Cooler box", "2")) }
        tap(main, R.id.ldHandOffDetailsNextBtn)
        clickDialog()
        // Waits until the delivery message has replaced the confirm dialog before dismissing it.
        waitUntil("delivered") { dialogMessage() == app.getString(R.string.hand_off_message_delivery) }
        clickDialog() // show the hand-off code
        waitScreen(main, "GenerateQRCodeFragment")
        // The QR code carries the linehaul route's id, 1002.
        assertEquals("1002", main.text(R.id.generateQRCodeTxt))
        assertNotNull(main.findViewById<ImageView>(R.id.generateQRCodeImg).drawable)
        val handedOver = records("containers").single()
        assertEquals(listOf(22, 7), listOf(handedOver.get("destinationId").asInt, handedOver.get("orderStatusTypeId").asInt))
        // On the delivery side both containers are sent with quantity 0.
        assertEquals(listOf(1 to 0, 2 to 0), handedOver.getAsJsonArray("containers").map { it.asJsonObject.get("containerId").asInt to it.asJsonObject.get("quantity").asInt })
        assertEquals("DELIVERED", serverItem("NLAB", "routes", 1002).item("orders", 4101).get("status").asString)

        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment") // the lab route next
        val routes = main.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
        waitUntil("routes listed") { routes.expandableListAdapter?.groupCount ?: 0 > 0 }
        // Group 0, child 0 is converted to a flat list position first, because performItemClick
        // takes a flat position.
        routes.performItemClick(routes, routes.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0)
        clickDialog()
        // The route change is confirmed on the server's vehicle record, not on the screen.
        waitUntil("route 1001 active") { serverItem("NLAB", "vehicles", 201).get("activeRouteId").asInt == 1001 }
        openRoute(main)
        depart(main, LAB_DEPOT)
        arriveAt(main, LAB_MEET) // pickup side: the code is generated and shown on non-production servers
        waitScreen(main, "LpHandOffVerifyFragment")
        typeIn(main, R.id.lpHandOffVerifyOverrideCode, toastText()!!.substringAfter(": "))
        tap(main, R.id.lpHandOffVerifyNextBtn)
        waitScreen(main, "LpHandOffDetailsFragment")
        tap(main, R.id.lpHandOffAddToRouteBtn)
        waitScreen(main, "RouteFragment")
        assertEquals(listOf(13, 4), records("containers").last().let { listOf(it.get("destinationId").asInt, it.get("orderStatusTypeId").asInt) })
        // Only non-zero lines are compared: the pickup carries the 2 cooler boxes shown on the
        // delivery side.
        assertEquals(mapOf(2 to 2), records("pickups").single().getAsJsonArray("items").map { it.asJsonObject }
            .filter { it.get("quantity").asInt > 0 }.associate { it.get("type").asInt to it.get("quantity").asInt })
        assertEquals("PICKED_UP", serverItem("NLAB", "routes", 1001).item("orders", 4004).get("status").asString)
    }
}
