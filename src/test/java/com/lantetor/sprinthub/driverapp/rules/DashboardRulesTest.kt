/*
 * Two dashboard checks against the test server. The first enqueues a ClockIn, waits for the
 * dashboard to show the lab off-route label, taps the clock switch and expects a refusal toast,
 * with no timesheet recorded. The second rewrites the tenant's mobileAppVersions, forces the
 * profile to be fetched again by ageing it and moving from Profile back to Dashboard, and checks
 * whether the outdated-app dialog appears.
 */
package com.lantetor.sprinthub.driverapp.rules

import com.google.gson.JsonParser
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockIn
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.ageProfile
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.editTenant
import com.lantetor.sprinthub.driverapp.support.openMenu
import com.lantetor.sprinthub.driverapp.support.records
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.GetProfilePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardRulesTest : AppTest() {
    /** J10: a clock request still waiting in the offline queue (as route departure leaves it) blocks the switch. */
    @Test
    fun switchIsRefusedWhileAClockRequestIsQueued() {
        val main = logInLaboratory()
        var queued = false
        // The callback only sets a flag; the wait below needs both it and the label, so the tap
        // never races the enqueue.
        ClockIn.enqueue(app, ClockReq(DateUtils.currentUtc(app), DateUtils.getTimeZoneId())) { queued = true }
        waitUntil("clock-in queued") { queued && main.text(R.id.switchClockTxt) == app.getString(R.string.dashboard_off_route_lab).uppercase() }
        main.click(R.id.switchClockIcn)
        // The toast is the still_pending_request template filled with "check-in".
        waitUntil("refusal") { toastText() == app.getString(R.string.still_pending_request).format("check-in") }
        // Gives any send time to arrive, so the empty timeSheets list below means nothing was
        // sent.
        settle()
        assertTrue(records("timeSheets").isEmpty())
    }

    /** J13/§4: only this app's entry (ANDROID, SprintHub) counts, and only a minimum above 239 warns. */
    @Test
    fun onlyAHigherMinimumForThisAppWarns() {
        val main = logInStandard()
        // Each call edits the tenant, then ages the stored profile so that returning to the
        // dashboard fetches it again.
        fun refreshWith(versions: String) {
            editTenant("FRESH") { it.add("mobileAppVersions", JsonParser.parseString(versions)) }
            ageProfile()
            openMenu(main, app.getString(R.string.profile), "ProfileFragment")
            openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
        }
        val warning = app.getString(R.string.app_outdated_message)
        // The entries with another client code or OS ask for 300 but are ignored; the matching one
        // asks for 239, which is not above the limit, so no dialog.
        refreshWith("""[{"osName":"ANDROID","clientCode":"SprintDrive","minimumVersion":300},
            {"osName":"IOS","clientCode":"SprintHub","minimumVersion":300},{"osName":"ANDROID","clientCode":"SprintHub","minimumVersion":239}]""")
        // needRefresh turning false shows the new profile was fetched before the absence of a
        // dialog is checked.
        waitUntil("profile refreshed") { !GetProfilePreferences.getInstance(app).needRefresh() }
        settle()
        assertNull(dialogMessage())
        // Raising the matching entry to 240, one above, is enough to warn.
        refreshWith("""[{"osName":"ANDROID","clientCode":"SprintHub","minimumVersion":240}]""")
        waitUntil("update warning") { dialogMessage() == warning }
    }
}
