/*
 * Edits the tenant's server data to take away a vehicle's driver or its active route, logs in and
 * opens the route screen. It then checks how the screen answers, and how the driver gets on once
 * the data is put right or a route is chosen.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.view.View
import com.google.gson.JsonNull
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J15's answers to GetStops errors: no vehicle, no route. */
class RouteScreenRulesTest : AppTest() {
    @Test
    fun withoutVehicleTheDriverIsToldAndTheRouteComesOnceOneIsAssigned() {
        editTenant("FRESH") { t -> t.item("vehicles", 301).add("userId", JsonNull.INSTANCE) }
        val main = logInStandard()
        openMenu(main, app.getString(R.string.delivery))
        waitUntil("told") { toastText() == "No vehicle assigned." }
        // No adapter means no stop list was built from the failed call.
        assertNull(stopList(main).expandableListAdapter)
        editTenant("FRESH") { t -> t.item("vehicles", 301).addProperty("userId", 21) }  // dispatch assigns the truck
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        // The four groups are the stops that the refreshed call returns once the vehicle has its
        // driver again.
        waitUntil("stops shown") { stopList(main).expandableListAdapter?.groupCount == 4 }
    }

    @Test
    fun laboratoryDriverWithoutRouteIsOfferedTheRouteList() {
        editTenant("NLAB") { t -> t.item("vehicles", 201).add("activeRouteId", JsonNull.INSTANCE) }
        val main = logInLaboratory()
        // 86_400_000 ms is 24 hours, so the stored fetch time falls a full day before now.
        GetStopsPreferences.getInstance(app).getStopsTimeMillis = System.currentTimeMillis() - 86_400_000  // no route fetched today
        openMenu(main, app.getString(R.string.route))
        waitUntil("asked") { dialogMessage() == "No route found for today. Do you want to select a route?" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noRoute).visibility)
        clickDialog()
        waitScreen(main, "SelectRouteFragment")
    }
}
