/*
 * Tests a driver taking a vehicle. Vehicle 301 is freed on the FRESH server, so the logged-in
 * driver has none and the switch offers check out. The switch opens a searchable list of free
 * vehicles. Picking one opens the mileage screen, which refuses an empty value. Once the mileage
 * is accepted, the dashboard returns, and the server shows vehicle 302 assigned to the driver with
 * that mileage.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.widget.ListView
import com.google.gson.JsonNull
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.item
import com.lantetor.sprinthub.driverapp.support.serverItem
import com.lantetor.sprinthub.driverapp.support.toastText
import org.junit.Assert.assertEquals
import org.junit.Test

/** J11: a driver without a vehicle picks one from the searchable list, enters the mileage and takes it (CheckOut). */
class J11TakeVehicleTest : AppTest() {
    @Test
    fun takeAVehicleWithMileage() {
        // Clearing userId frees vehicle 301, so the free list holds two vehicles.
        editTenant("FRESH") { it.item("vehicles", 301).add("userId", JsonNull.INSTANCE) }
        val main = logInStandard()
        assertEquals(app.getString(R.string.dashboard_check_out).uppercase(), main.text(R.id.switchVehicleTxt))

        main.click(R.id.switchVehicleIcn)
        val list = { main.findViewById<ListView>(R.id.vehicleList) }
        // Both conditions must hold: the fragment can be current before the adapter has its two
        // entries.
        waitUntil("free vehicles listed") { main.currentFragment()?.javaClass?.simpleName == "VehicleFragment" && list()?.adapter?.count == 2 }
        main.type(R.id.vehicleSearchInp, "truck 2")
        // The search "truck 2" leaves only the 302 entry, so the filter matches without regard to
        // case.
        assertEquals(listOf("Fresh Truck 2 - 302"), (0 until list().adapter.count).map { list().adapter.getItem(it) })
        // performItemClick needs a row view, so getView builds the row for position 0 from the
        // adapter.
        list().performItemClick(list().adapter.getView(0, null, list()), 0, 0)
        waitUntil("mileage screen") { main.currentFragment()?.javaClass?.simpleName == "InputFragment" }

        // With an empty mileage the done button shows a toast and stays on the input screen.
        main.click(R.id.inDoneBtn)
        assertEquals(app.getString(R.string.please_enter_mileage), toastText())
        main.type(R.id.inMileageInp, "98120")
        main.click(R.id.inDoneBtn)
        waitUntil("back on the dashboard with the vehicle") {
            main.currentFragment()?.javaClass?.simpleName == "DashboardFragment" &&
                main.text(R.id.switchVehicleTxt) == app.getString(R.string.dashboard_check_in).uppercase()
        }
        val truck = serverItem("FRESH", "vehicles", 302)
        // userId 21 is the logged-in standard driver's id on the server, and the mileage is the
        // value typed.
        assertEquals(21, truck.get("userId").asInt)
        assertEquals(98120, truck.get("mileage").asInt)
    }
}
