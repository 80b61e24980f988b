/*
 * Checks the real-time hub path. Once the driver is connected, a will-call dispatched on the
 * server is announced by voice and stored as a stop awaiting confirmation, without any manual
 * refresh. A network drop then shows the route's offline banner, which hides again when the
 * network returns.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class J42SignalRTest : AppTest() {
    @Test
    fun hubPushRefreshesAndAnnouncesAndNetworkLossShowsTheBanner() {
        val main = logInLaboratory()
        departLab(main)
        waitUntil("hub connected") { server.hubDrivers == listOf(11) }
        openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
        val order = server.dispatchWillCall(1001).get("orderId").asInt
        waitUntil("announced") { "New Call in received for account Northside Animal Clinic. Please accept or deny" in spoken(main) }
        // The stored route's confirmation list holds exactly the dispatched order.
        assertEquals(listOf(order), db { selectRoute() }!!.stops!!.forConfirmation.flatMap { d -> d.orders.map { it.id } })
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        newOrders(main)  // the stored stops now ask the driver about the will-call

        val banner = main.findViewById<View>(R.id.routeNetworkStatus)
        network(false)
        waitUntil("offline banner") { banner.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.onlost_network_title), main.text(R.id.networkStatusTitle))
        network(true)
        waitUntil("banner gone") { banner.visibility != View.VISIBLE }
    }
}
