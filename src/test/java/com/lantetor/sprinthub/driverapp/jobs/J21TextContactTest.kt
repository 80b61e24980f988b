/*
 * Taps Text on a delivery stop and checks that the SMS goes through the server. The server keeps
 * it as one notification record holding the order, the phone number and the driver's last GPS
 * position.
 */
package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class J21TextContactTest : AppTest() {
    @Test
    fun textOnStopRowSendsSmsThroughServer() {
        val main = logInStandard()
        startDevice(main)
        // The position is set before the tap so that the notification's latitude can be compared
        // with it.
        fix(39.7392, -104.9733)
        openRoute(main, app.getString(R.string.delivery))
        tapStopNamed(main, "Alice Morgan", R.id.routeTextBtn)
        waitUntil("SMS sent") { toastText() == "SMS successfully sent" }
        val sms = records("notifications").single()
        assertEquals(5002, sms.get("orderId").asInt)
        assertEquals("+1 303 555 0131", sms.get("phoneNumber").asString)
        assertEquals(39.7392, sms.get("latitude").asDouble, 1e-6)
    }
}
