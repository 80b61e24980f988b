/*
 * Opens About for a laboratory driver and checks the company name, version and description, then
 * taps the logo. The logo asks for a concern, and the answer goes into a send intent. The test
 * checks that intent's text and attached log archive.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import android.net.Uri
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.answerInput
import com.lantetor.sprinthub.driverapp.support.openMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J37: the drawer's "About" shows the company's branding and the app version; a tap on the logo sends the logs (J7). */
class J37AboutTest : AppTest() {
    @Test
    fun aboutShowsBrandingAndTheLogoSendsLogs() {
        val main = logInLaboratory()
        openMenu(main, app.getString(R.string.about), "AboutFragment")
        val company = "North Lab Couriers"
        assertEquals(listOf(company, "v3.1.239", app.getString(R.string.about_des).format(company)),
            listOf(R.id.aboutLogoTxt, R.id.aboutVersionTxt, R.id.aboutDescriptionText).map { main.text(it) })

        main.click(R.id.aboutLogoImg)
        answerInput("Route list does not refresh")
        // The send intent is taken from Robolectric's record of started activities, so no mail app
        // has to be present.
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App Concern: Route list does not refresh"))
        assertEquals("content://com.lantetor.sprinthub.driverapp.provider/logs/logs.zip",
            (mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)).toString())
    }
}
