/*
 * Removes three theme entries from the standard tenant and opens the login screen for that
 * company. It then checks what CompanyPreferences stored and what the login screen shows.
 */
package com.lantetor.sprinthub.driverapp.rules

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.Button
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The company theme comes from the tenant's MobileTheme; what the tenant leaves out falls back to the app's defaults. */
class TenantThemeRulesTest : AppTest() {
    @Test
    fun missingThemeAttributesFallBackAndTheLoginScreenTakesTheRest() {
        editTenant("FRESH") { t -> t.getAsJsonObject("theme").apply { remove("PrimaryDark"); remove("Accent"); remove("Logo") } }
        val login = openLoginWithCompany("FRESH")
        val company = CompanyPreferences.getInstance(app)
        // Primary keeps the tenant's value, while both removed colours take the same fallback,
        // #ee1c25.
        assertEquals(listOf("#43a047", "#ee1c25", "#ee1c25"), listOf(company.primary, company.primaryDark, company.accent))
        assertNotNull(BitmapFactory.decodeFile(company.logoPath)) // the app's own logo stands in
        // The button background is tinted with the primary colour in SRC_ATOP mode, so only the
        // pixels the drawable already draws take the colour.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#43a047"), PorterDuff.Mode.SRC_ATOP),
            login.findViewById<Button>(R.id.logInBtn).background.current.colorFilter)
        // The logo name and the company name both show the tenant's name, and the version label
        // comes from MobileUtils.
        assertEquals(listOf("FreshBox Deliveries", "FreshBox Deliveries", MobileUtils.getDeviceAppVersionLabel()),
            listOf(login.text(R.id.logoName), login.text(R.id.companyName), login.text(R.id.ssVersion)))
    }
}
