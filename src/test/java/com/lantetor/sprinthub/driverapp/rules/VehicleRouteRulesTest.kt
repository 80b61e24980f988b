/*
 * Drives the vehicle return from the dashboard through returnVehicle, with and without a stored
 * route. It also checks the screens shown when no vehicle or no open route is free. Each outcome
 * is read from the screen, dialogs, toasts and the server's records.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.view.View
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.item
import com.lantetor.sprinthub.driverapp.support.openMenu
import com.lantetor.sprinthub.driverapp.support.records
import com.lantetor.sprinthub.driverapp.support.serverItem
import com.lantetor.sprinthub.driverapp.support.toastText
import com.google.gson.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VehicleRouteRulesTest : AppTest() {
    /**
     * Opens the mileage screen from the vehicle switch, types the reading and confirms. What
     * follows depends on whether a route is stored, so each test waits on its own outcome.
     */
    private fun returnVehicle(main: MainActivity, mileage: String) {
        main.click(R.id.switchVehicleIcn)
        waitUntil("mileage screen") { main.currentFragment()?.javaClass?.simpleName == "InputFragment" }
        main.type(R.id.inMileageInp, mileage)
        main.click(R.id.inDoneBtn)
    }

    /** J12: with a stored route the return waits for the warning; "No" sends nothing. */
    @Test
    fun declinedRouteWarningKeepsTheVehicle() {
        val main = logInStandard()
        returnVehicle(main, "120700")
        waitUntil("route warning") { dialogMessage() == app.getString(R.string.check_in_remove_route) }
        // Declines the warning with the negative button, the "No" answer.
        clickDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        settle()
        assertEquals("InputFragment", main.currentFragment()?.javaClass?.simpleName)
        assertTrue(records("vehicleChecks").isEmpty())
    }

    /** J12: without a stored route the vehicle goes back at once, with no warning. */
    @Test
    fun withoutARouteTheReturnNeedsNoWarning() {
        // Clearing vehicle 301's activeRouteId leaves the driver with no stored route after login.
        editTenant("FRESH") { it.item("vehicles", 301).add("activeRouteId", JsonNull.INSTANCE) }
        val main = logInStandard()
        returnVehicle(main, "120700")
        // The return is done when the dashboard is back and the switch label reads the upper-cased
        // check-out text again.
        waitUntil("vehicle returned") {
            main.currentFragment()?.javaClass?.simpleName == "DashboardFragment" &&
                main.text(R.id.switchVehicleTxt) == app.getString(R.string.dashboard_check_out).uppercase()
        }
        assertNull(dialogMessage())
        // On the server, vehicle 301 no longer has a user.
        assertTrue(serverItem("FRESH", "vehicles", 301).get("userId").isJsonNull)
    }

    /** J11/J14: no free vehicle gives "No vehicle found."; no open route gives the no-route view. */
    @Test
    fun noFreeVehicleAndNoRouteAvailable() {
        editTenant("FRESH") { t ->
            t.item("vehicles", 301).addProperty("userId", 98)
            t.item("vehicles", 302).addProperty("userId", 99)
            // Marking every order delivered leaves no route with open orders to choose.
            t.getAsJsonArray("routes").flatMap { it.asJsonObject.getAsJsonArray("orders") }.forEach { it.asJsonObject.addProperty("status", "DELIVERED") }
        }
        val main = logInStandard()
        main.click(R.id.switchVehicleIcn)
        waitUntil("no vehicle") { toastText() == app.getString(R.string.no_vehicle_found) }
        openMenu(main, app.getString(R.string.select_route), "SelectRouteFragment")
        waitUntil("no route view") { main.findViewById<View>(R.id.noAvailableRoute).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_route_found_standard_message), main.findViewById<TextView>(R.id.noRouteSubtitle).text.toString())
    }
}
