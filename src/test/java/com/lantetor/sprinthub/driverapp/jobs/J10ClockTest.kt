/*
 * Tests clocking in and out with the dashboard switch. The switch label always names the next
 * action in upper case, and currentClockTxt names the present state. After a clock-in and a
 * clock-out, the server holds two timesheet records for the same shift.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.records
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** J10: the dashboard switch clocks the driver in and out; the labels and the last clock time follow. */
class J10ClockTest : AppTest() {
    @Test
    fun clockInAndOutFromTheDashboardSwitch() {
        val main = logInStandard()
        val on = app.getString(R.string.dashboard_on_route)
        val off = app.getString(R.string.dashboard_off_route)
        // Before clocking in, the switch offers "on route" and clockTimeLog shows no_record.
        assertEquals(on.uppercase(), main.text(R.id.switchClockTxt))
        assertEquals(app.getString(R.string.no_record), main.text(R.id.clockTimeLog))

        main.click(R.id.switchClockIcn)
        // After clocking in, the switch offers the opposite action, while currentClockTxt shows
        // the lower-case "on route".
        waitUntil("clocked in") { main.text(R.id.switchClockTxt) == off.uppercase() }
        assertEquals(on, main.text(R.id.currentClockTxt))
        assertNotEquals(app.getString(R.string.no_record), main.text(R.id.clockTimeLog))

        main.click(R.id.switchClockIcn)
        waitUntil("clocked out") { main.text(R.id.switchClockTxt) == on.uppercase() }
        assertEquals(off, main.text(R.id.currentClockTxt))
        val sheets = records("timeSheets")
        assertEquals(2, sheets.size)
        // Both records share one loginTime, so the clock-out resent the same sheet with a
        // logoutTime instead of opening a new one.
        assertEquals(sheets[0].get("loginTime"), sheets[1].get("loginTime"))
        assertNotNull(sheets[1].get("logoutTime").takeIf { !it.isJsonNull })
    }
}
