/*
 * Starts on the production server and opens the server choice with a long press on the logo. An
 * address typed for the development server that is not a URL is refused with a toast, and the
 * production host is kept. The test server's address is then accepted as a development server, and
 * the login form comes back. Companies are listed from that server, and a login attempt shows the
 * sandbox warning before anything else.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.screens.login.CompanyFragment
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.answerInput
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class J04ServerSwitchTest : AppTest() {
    @Test
    fun longPressOnTheLogoSwitchesToATypedDevelopmentServer() {
        val prefs = ServerPreferences.getInstance(app)
        // Fixing the starting server gives the refusal check a known host to compare against.
        prefs.data = ServerType.PRODUCTION.data
        val login = startNext(start(SetupActivity::class.java)) as LoginActivity
        login.findViewById<View>(R.id.logoImage).performLongClick()
        // The long press swaps the login form for the server buttons.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userAccessView).visibility)

        // The development button opens a dialog; clickDialog confirms it before the address is
        // typed.
        login.click(R.id.developmentBtn); clickDialog()
        answerInput("not a url")
        assertEquals(app.getString(R.string.invalid_ip_address), toastText())
        // A refused address leaves the stored host untouched.
        assertEquals(ServerType.PRODUCTION.data.host, prefs.data!!.host)

        login.click(R.id.developmentBtn); clickDialog()
        answerInput(server.url)
        // Host and type are compared as one pair, so a single assertion covers both.
        assertEquals(server.url to "DEVELOPMENT", prefs.data!!.host to prefs.data!!.type)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userLogInView).visibility)

        // the company list now comes from the typed server
        login.click(R.id.companyView)
        val list = (login.supportFragmentManager.findFragmentByTag("CompanyFragment") as CompanyFragment).requireView().findViewById<ListView>(R.id.companyList)
        // Two tenants listed here shows that requests now go to the typed server.
        waitUntil("tenants listed") { list.adapter?.count == 2 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        settle(200)

        // logging in off production warns first; "Change server" brings the server buttons back
        login.type(R.id.username, "lab.driver"); login.type(R.id.password, "LabDriver#1")
        login.click(R.id.logInBtn)
        assertEquals(app.getString(R.string.sandbox_server_warning), dialogMessage())
        clickDialog(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userAccessView).visibility)
    }
}
