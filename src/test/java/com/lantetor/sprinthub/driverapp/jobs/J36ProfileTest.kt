/*
 * Opens Profile for a standard driver and compares the vehicle and driver fields with the stored
 * profile; waiting on the driver id covers fields that are filled after the screen opens.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.openMenu
import org.junit.Assert.assertEquals
import org.junit.Test

/** J36: the drawer's "Profile" shows the vehicle, the driver and the address from the stored profile. */
class J36ProfileTest : AppTest() {
    @Test
    fun profileShowsVehicleDriverAndAddress() {
        val main = logInStandard()
        openMenu(main, app.getString(R.string.profile), "ProfileFragment")
        waitUntil("profile filled") { main.text(R.id.driverIdTxt) == "21" }
        assertEquals(listOf("Fresh Truck 1", "301", "120500", "Omar Haddad", "+1 303 555 0211"),
            listOf(R.id.vehicleNameTxt, R.id.vehicleIdTxt, R.id.vehicleMileageTxt, R.id.driverFullNameTxt, R.id.driverPhoneTxt).map { main.text(it) })
        // Only the street is checked, since the address text may go on after it.
        assertEquals(true, main.text(R.id.driverAddressTxt).startsWith("61 Spruce St"))
    }
}
