/*
 * Taps Call on a delivery stop and checks the grouped phone-number list. It then clicks the action
 * on the first number and confirms that a dial intent carrying that number was started.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import android.widget.ExpandableListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.PhoneNumberFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J20CallContactTest : AppTest() {
    @Test
    fun callOnStopRowDialsTheCustomer() {
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        tapStopNamed(main, "Alice Morgan", R.id.routeCallBtn)
        waitUntil("phone numbers") { main.currentFragment() is PhoneNumberFragment }
        val list = main.findViewById<ExpandableListView>(R.id.phoneNumberList)
        // A delivery stop of the standard edition lists the stop's contact first, the order's contact (none here) second.
        assertEquals(listOf("Dispatch", "+1 303 555 0131", "Call", "Customer"), list.texts())
        // The first row of the first group holds the stop contact's number; its action group is
        // the clickable part.
        list.child(0, 0).findViewById<android.view.View>(R.id.phoneNumberActionGroup).performClick()
        val dial = shadowOf(main).nextStartedActivity
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+1 303 555 0131", dial.data.toString())
    }
}
