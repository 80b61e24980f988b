/*
 * Covers two launches. A plain start of SetupActivity finishes it and opens an unthemed login
 * screen that shows the default company label. A browsable deep link with a company code must
 * resolve to SetupActivity and leave the login screen showing that tenant's name in both places.
 * The stored company code, primary colour and tenant server address are then checked against the
 * test server.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import android.net.Uri
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class J01LaunchTest : AppTest() {
    @Test
    fun launcherOpensLoginAndDeepLinkOpensItThemedForTheCompany() {
        val plain = start(SetupActivity::class.java)
        val unthemed = startNext(plain) as LoginActivity
        // SetupActivity finishes itself after handing over, so back does not return to it.
        assertTrue(plain.isFinishing)
        assertEquals(app.getString(R.string.LA_txt_company_label), unthemed.text(R.id.companyName))

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprinthub://tenant?code=NLAB")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest's intent filter matches the link, not just that the activity
        // accepts it when started directly.
        assertEquals(SetupActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val setup = start(SetupActivity::class.java, link)
        val login = startNext(setup) as LoginActivity
        // The code lookup finishes later, so the name is polled instead of read at once.
        waitUntil("company NLAB set") { login.text(R.id.companyName) == "North Lab Couriers" }
        assertEquals("North Lab Couriers", login.text(R.id.logoName))
        val company = CompanyPreferences.getInstance(app)
        assertEquals("NorthLab", company.companyCode)
        assertEquals("#1565c0", company.primary)
        assertEquals(server.url, ServerPreferences.getInstance(app).data!!.tenant)
    }
}
