/*
 * Opens the company picker from the login screen, waits for the test server's two tenants, filters
 * them by typed text and taps the single match. It then checks that the picker has closed and that
 * the login screen shows the chosen tenant. It also checks that the tenant's code and server
 * address were stored, and that the login button's background carries the tenant's colour as a
 * SRC_ATOP filter.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.screens.login.CompanyFragment
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class J02CompanyListTest : AppTest() {
    @Test
    fun searchedTenantIsChosenAndTheLoginScreenTakesItsTheme() {
        val login = startNext(start(SetupActivity::class.java)) as LoginActivity
        login.click(R.id.companyView)
        // The picker is found by its fragment tag, the tag the login screen shows it under.
        val dialog = login.supportFragmentManager.findFragmentByTag("CompanyFragment") as CompanyFragment
        val list = dialog.requireView().findViewById<ListView>(R.id.companyList)
        // The list fills only after the tenant request answers, so the adapter count is polled.
        waitUntil("tenants listed") { list.adapter?.count == 2 }

        dialog.requireView().findViewById<EditText>(R.id.companySearchTxt).setText("fresh")
        // Lower-case search text matches a capitalised name, and the other tenant is filtered out.
        assertEquals(listOf("FreshBox Deliveries"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as GetMobileTenantThemesRes).name })
        // Clicking row 0 of the filtered list picks the one remaining tenant.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Gives the dismissal and theming time to run before the checks.
        settle(200)

        assertEquals(null, login.supportFragmentManager.findFragmentByTag("CompanyFragment"))
        assertEquals("FreshBox Deliveries", login.text(R.id.companyName))
        assertEquals("FreshBox", CompanyPreferences.getInstance(app).companyCode)
        assertEquals(server.url, ServerPreferences.getInstance(app).data!!.tenant)
        // The current drawable is checked because the background may be a state list; the filter
        // is compared by colour and mode.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#43a047"), PorterDuff.Mode.SRC_ATOP),
            login.findViewById<Button>(R.id.logInBtn).background.current.colorFilter)
    }
}
