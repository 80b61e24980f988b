/*
 * Gives each Robolectric test a running BackendServer and an environment close to a device's, then
 * drives the app the way a user does: it launches activities, follows the intents they start, and
 * clicks views and dialog buttons. Every wait runs the main looper and then sleeps briefly, so
 * work posted from network and database threads reaches the UI between checks. The login helpers
 * run in a fixed order: a deep link into SetupActivity, then LoginActivity and its confirmation
 * dialog, then MainActivity showing its dashboard fragment. The extension helpers in the same
 * package build on these members and on server.
 */
package com.lantetor.sprinthub.driverapp.support

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import backend.BackendServer
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerAccess
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the job tests: the backend stand-in on a loopback port, the app's ServerPreferences
 * pointed at it (as the login screen's DEVELOPMENT server does), and the app driven through its own
 * screens. Surefire runs each test class in a fresh JVM, so the app's singletons start clean.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Assigned in startBackend before each test and stopped after it, so it can only be read
     * inside a test method.
     */
    lateinit var server: BackendServer
    /**
     * Read again on every access, so it always returns the application of the current Robolectric
     * environment.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // What a device has and the JVM host lacks: Retrofit delivers callbacks on the main thread
        // only on "Dalvik", and ANDROID_ID is set.
        System.setProperty("java.vm.name", "Dalvik")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a7e9d2b4c63")
        // A device's clock reads the wall time; Robolectric's starts near 1970, and framework calls such as
        // android.text.format.DateUtils.isToday read it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Port 0 lets the operating system pick a free loopback port, so no two runs contend for a
        // fixed one; the address chosen is what server.url reports.
        server = BackendServer.start(port = 0)
        // This needs server.url, so it can only follow the start call.
        ServerPreferences.getInstance(app).data = ServerAccess(host = server.url, type = ServerType.DEVELOPMENT.data.type)
    }

    @After
    fun stopBackend() {
        // Each test therefore begins with a new server on a new port.
        server.stop()
    }

    /** Runs the main looper, letting network and database threads finish, until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The deadline is in wall-clock time, not looper time: with the default 20_000 ms, a
        // condition that never holds fails after about 20 s.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs every main-looper task already due, so done() sees the effects of
            // callbacks that background threads have posted.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The deadline is checked after done(), so a condition that holds at the last poll
            // still passes; the newest toast's text is added to the failure message as a clue.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what (last toast: ${toastText()})")
            // The 20 ms sleep gives real time to the network and database threads between polls.
            Thread.sleep(20)
        }
    }

    /** Lets pending work settle for a while without a condition. */
    fun settle(ms: Long = 500) {
        // Unlike waitUntil, reaching the end is not a failure; it just returns after about ms of
        // polling.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the returned
     * activity is ready for clicks; without an intent, one aimed at cls is built.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** Starts the activity the given one launched last. */
    fun startNext(from: Activity): Activity {
        // Robolectric records started activities instead of launching them; this consumes the
        // recorded intent and fails if there is none.
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        // The !! throws if the intent names no explicit component, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Clicks a button of the newest AlertDialog (android or androidx). */
    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        val d = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
        // Both AlertDialog classes are handled, and each branch calls its own getButton because
        // the two classes are unrelated.
        when (d) {
            is AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> throw AssertionError("not an alert dialog: $d")
        }
        // Idling after the click lets the button's listener, and anything it posts, run before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    /**
     * click idles the main looper so the listener's posted work is done; type only sets the text
     * and triggers nothing.
     */
    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    fun Activity.type(id: Int, value: String) { findViewById<EditText>(id).setText(value) }

    /** J1/J3: the deep link with ?code= starts SetupActivity, which opens the login screen with that company. */
    fun openLoginWithCompany(code: String): LoginActivity {
        // An ACTION_VIEW intent; the company code travels as the query parameter code.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprinthub://tenant?code=$code"))
        val setup = start(SetupActivity::class.java, link)
        val login = startNext(setup) as LoginActivity
        // The company counts as set once the label no longer shows its placeholder string.
        waitUntil("company $code set") { login.text(R.id.companyName) != app.getString(R.string.LA_txt_company_label) }
        return login
    }

    /** J5: types the credentials, confirms the non-production warning and waits for the dashboard. */
    fun logIn(code: String, username: String, password: String): MainActivity {
        val login = openLoginWithCompany(code)
        login.type(R.id.username, username)
        login.type(R.id.password, password)
        login.click(R.id.logInBtn)
        // clickDialog acts on the newest dialog, which here has to be the warning raised by the
        // login click.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // peek leaves the recorded intent in place for startNext to consume; the 30 s limit covers
        // the whole login round trip.
        waitUntil("main screen started", 30_000) { shadowOf(login).peekNextStartedActivity() != null }
        val main = startNext(login) as MainActivity
        // Fragments are compared by simple class name.
        waitUntil("dashboard shown") { main.currentFragment()?.javaClass?.simpleName == "DashboardFragment" }
        return main
    }

    /**
     * Each logs in with a seeded account of its tenant, NLAB or FRESH.
     */
    fun logInLaboratory() = logIn("NLAB", "lab.driver", "LabDriver#1")
    fun logInStandard() = logIn("FRESH", "fresh.driver", "FreshDriver#1")

    /**
     * Returns null when the nav host is not a NavHostFragment or no destination is shown yet.
     */
    fun MainActivity.currentFragment(): Fragment? =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment)
            ?.childFragmentManager?.primaryNavigationFragment
}
