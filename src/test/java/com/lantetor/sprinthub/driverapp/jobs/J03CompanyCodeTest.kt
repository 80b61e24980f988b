package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import android.net.Uri
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class J03CompanyCodeTest : AppTest() {
    @Test
    fun unknownCodeShowsTheServersRefusalAndAKnownCodeSetsTheCompany() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprinthub://tenant?code=NOPE"))
        val login = startNext(start(SetupActivity::class.java, link)) as LoginActivity
        waitUntil("refusal shown") { toastText() == "Invalid company code." }
        assertEquals(app.getString(R.string.LA_txt_company_label), login.text(R.id.companyName))
        assertNull(CompanyPreferences.getInstance(app).companyCode)

        val fresh = openLoginWithCompany("fresh")
        assertEquals("FreshBox Deliveries", fresh.text(R.id.companyName))
        assertEquals("FreshBox", CompanyPreferences.getInstance(app).companyCode)
        assertEquals("#ff7043", CompanyPreferences.getInstance(app).accent)
    }
}
