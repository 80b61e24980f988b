/*
 * Tests a driver returning the vehicle they hold. The switch opens the mileage screen for vehicle
 * 301. Done then raises a warning that the stored route will go, and confirming it returns to the
 * dashboard with check out offered. The server afterwards shows 301 without a user and with the
 * typed mileage.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.serverItem
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J12: the driver returns the vehicle (CheckIn) with its mileage, confirming that the stored route goes. */
class J12ReturnVehicleTest : AppTest() {
    @Test
    fun returnTheVehicleAfterTheRouteWarning() {
        val main = logInStandard()
        assertEquals(app.getString(R.string.dashboard_check_in).uppercase(), main.text(R.id.switchVehicleTxt))

        main.click(R.id.switchVehicleIcn)
        waitUntil("mileage screen") { main.currentFragment()?.javaClass?.simpleName == "InputFragment" }
        // The mileage screen names the vehicle being returned, so no list step comes first.
        assertEquals("Fresh Truck 1 - 301", main.text(R.id.vehicleId))
        main.type(R.id.inMileageInp, "120640")
        main.click(R.id.inDoneBtn)
        waitUntil("route warning") { dialogMessage() == app.getString(R.string.check_in_remove_route) }
        // clickDialog presses the positive button, which confirms the check-in; the route is
        // removed only after this.
        clickDialog()
        waitUntil("back on the dashboard without a vehicle") {
            main.currentFragment()?.javaClass?.simpleName == "DashboardFragment" &&
                main.text(R.id.switchVehicleTxt) == app.getString(R.string.dashboard_check_out).uppercase()
        }
        val truck = serverItem("FRESH", "vehicles", 301)
        // A JSON null userId, not a missing field, marks the vehicle as free.
        assertTrue(truck.get("userId").isJsonNull)
        assertEquals(120640, truck.get("mileage").asInt)
        // After the check-in, the stored-route preference holds getting_route as its
        // forceRefreshMessage.
        assertEquals(app.getString(R.string.getting_route), GetStopsPreferences.getInstance(app).forceRefreshMessage)
    }
}
