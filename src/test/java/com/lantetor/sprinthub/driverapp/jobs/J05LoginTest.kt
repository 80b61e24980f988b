/*
 * Tests two login paths against the test server. The laboratory driver submits with the Enter key
 * on the password field and confirms a dialog. That driver then reaches the dashboard, with the
 * login stored, the password not kept as typed, and the route and item types cached locally.
 * Relaunching SetupActivity then goes straight to MainActivity, and the server records the driver
 * as logged in. The standard driver logs in by button, the stored push token reaches the server,
 * and delivery notes are cached.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.delivery_note.GetDeliveryNotes
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetPickupItemType
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.awaitCallback
import com.lantetor.sprinthub.driverapp.utils.preferences.FirebasePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J05LoginTest : AppTest() {
    @Test
    fun laboratoryDriverLogsInWithEnterThenAutoLogsInOnRelaunch() {
        val login = openLoginWithCompany("NLAB")
        login.type(R.id.username, "lab.driver")
        login.type(R.id.password, "LabDriver#1")
        // A single key-down Enter on the password field submits the form without the button.
        login.findViewById<EditText>(R.id.password).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Login asks for confirmation in a dialog first, and the positive button goes ahead.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Login goes through several network calls, so this wait allows up to 30 seconds.
        waitUntil("main screen started", 30_000) { shadowOf(login).peekNextStartedActivity() != null }
        val main = startNext(login) as MainActivity
        waitUntil("dashboard shown") { main.currentFragment()?.javaClass?.simpleName == "DashboardFragment" }
        assertEquals("Lena Marsh", main.text(R.id.navUserName))
        val stored = LoginPreferences.getInstance(app)
        assertTrue(stored.loggedIn)
        // The stored password differs from the typed one, so it is not kept as typed.
        assertNotEquals("LabDriver#1", stored.password)
        // awaitCallback turns the callback-style local read into a return value; the cached route
        // must carry the expected id.
        assertEquals(1001L, awaitCallback<RouteEnt?>("route") { GetStops.local(app, it) }!!.id.toLong())
        assertTrue(awaitCallback<List<ItemsDetailsEnt>>("item types") { GetPickupItemType.local(app, it) }.isNotEmpty())

        main.finish()
        // Starting SetupActivity again checks that stored credentials skip the login form.
        val relaunched = startNext(start(SetupActivity::class.java))
        waitUntil("auto login reaches main") { shadowOf(relaunched).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // Reads the test server's JSON state directly to confirm the login was recorded there.
        assertTrue(server.state.getAsJsonArray("tenants")[0].asJsonObject.getAsJsonArray("drivers")[0].asJsonObject.get("loggedIn").asBoolean)
    }

    @Test
    fun standardDriverLogsInWithTheButtonAndDeliveryNotesArePreloaded() {
        // Set before logging in so the token can be sent with the login.
        FirebasePreferences.getInstance(app).token = "fcm-token-1"
        val main = logInStandard()
        assertEquals("Omar Haddad", main.text(R.id.navUserName))
        // The token must be stored against the first driver of the second tenant in the server's
        // state.
        assertEquals("fcm-token-1", server.state.getAsJsonArray("tenants")[1].asJsonObject.getAsJsonArray("drivers")[0].asJsonObject.get("firebaseToken").asString)
        assertTrue(awaitCallback<List<DeliveryNotesEnt>>("delivery notes") { GetDeliveryNotes.local(app, it) }.isNotEmpty())
    }
}
