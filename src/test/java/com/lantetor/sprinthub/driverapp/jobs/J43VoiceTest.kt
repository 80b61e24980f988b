/*
 * Checks the spoken prompts. Departing announces the cancelled call, and driving to the clinic
 * speaks the arriving prompt with the house number read digit by digit. An arrival tapped far from
 * the meet point speaks the proximity message. After voice is switched off in Settings, reaching
 * the meet point adds nothing to what was spoken.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class J43VoiceTest : AppTest() {
    @Test
    fun promptsAreSpokenDigitByDigitUntilVoiceIsSwitchedOff() {
        val main = logInLaboratory()
        departLab(main)
        assertTrue("Cancelled Call back for account Northside Animal Clinic" in spoken(main))
        locate(main, LAB_CLINIC.second, LAB_CLINIC.third)
        waitTicking("arriving prompt") { "Arriving for Pickup at Northside Animal Clinic, 2,2,0, Elm St" in spoken(main) }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tapStopNamed(main, LAB_MEET.first, R.id.routeArriveBtn)  // 30 km away
        waitScreen(main, "ProximityWarningFragment")
        assertEquals(app.getString(R.string.destination_proximity_message_laboratory), spoken(main).last())
        tap(main, R.id.proximityWarningCancel)

        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        settingsRow(main, app.getString(R.string.voice_notification))  // J35: voice off
        openMenu(main, app.getString(R.string.route), "RouteFragment")
        // The number of prompts before the move is the baseline, and it must not grow.
        val said = spoken(main).size
        locate(main, LAB_MEET.second, LAB_MEET.third)
        tickFor(3_000)  // the route screen's 2-s ETA loop passes the meet point
        assertEquals(said, spoken(main).size)
    }
}
