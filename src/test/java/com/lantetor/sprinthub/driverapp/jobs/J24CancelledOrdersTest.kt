/*
 * Opening the route shows the cancelled-orders dialog for one cancelled order and reads it aloud.
 * Acknowledging closes the dialog and marks the stored cancelled destination as seen. A refresh
 * then stores the route again, detected by the stored GetStops time growing, and the dialog must
 * stay away, so the seen flag survives the reload.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import androidx.fragment.app.DialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J24CancelledOrdersTest : AppTest() {
    @Test
    fun cancelledOrderIsAcknowledgedOnce() {
        val main = logInLaboratory()
        openMenu(main, app.getString(R.string.route))
        waitUntil("cancelled orders shown") { cancelledDialog(main)?.view != null }
        val dialog = cancelledDialog(main)!!.requireView()
        assertEquals(listOf("Cancelled order", "Northside Animal Clinic"), dialog.texts().take(2))
        assertEquals(listOf("Cancelled Call back for account Northside Animal Clinic"), spoken(main))
        dialog.findViewById<View>(R.id.updateOrdersAcknowledge).performClick()
        waitUntil("dialog closed") { cancelledDialog(main) == null }
        // Exactly one cancelled destination is stored, and it is marked seen.
        assertEquals(listOf(true), db { selectDestinations() }.filter { it.destinationType == "cancelled" }.map { it.seen })
        // A fresh GetStops keeps the acknowledgement: the dialog does not come back.
        val before = stops.getStopsTimeMillis
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        waitUntil("route stored again") { stops.getStopsTimeMillis > before }
        // The pause gives the dialog time to appear, if it were going to, before its absence is
        // asserted.
        settle(500)
        assertNull(cancelledDialog(main))
    }

    /**
     * Read through a getter, so each access calls getInstance again.
     */
    private val stops get() = GetStopsPreferences.getInstance(app)

    /**
     * Returns null when no fragment has the tag or it is not a DialogFragment; the waits rely on
     * this to detect the dialog closing.
     */
    private fun cancelledDialog(main: com.lantetor.sprinthub.driverapp.screens.main.MainActivity) =
        main.supportFragmentManager.findFragmentByTag("UpdateOrdersFragment") as? DialogFragment
}
