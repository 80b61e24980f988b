/*
 * Tests the privacy policy opened from the login screen. The first time, the accept button is
 * shown; clicking it closes the fragment and stores acceptance in AppPreferences. When the policy
 * is opened again, that stored acceptance hides the accept button.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.utils.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class J08PrivacyPolicyTest : AppTest() {
    @Test
    fun policyIsShownAndItsAcceptanceIsKept() {
        val login = startNext(start(SetupActivity::class.java)) as LoginActivity
        // A local function, so every call looks the fragment up again; it returns null once the
        // fragment has been removed.
        fun policy() = login.supportFragmentManager.findFragmentByTag("PrivacyPolicyFragment")?.view
        login.click(R.id.privacyPolicyText)
        assertTrue(policy()!!.findViewById<android.widget.TextView>(R.id.privacyPolicyAcceptBtn).isShown)
        // settle(100) lets the fragment transaction run before the removal is checked.
        policy()!!.findViewById<View>(R.id.privacyPolicyAcceptBtn).performClick(); settle(100)
        assertNull(policy())
        assertTrue(AppPreferences.getInstance(app).acceptPrivacyPolicy)

        login.click(R.id.privacyPolicyText)
        // The same button is now GONE rather than shown, because acceptance is read back from
        // AppPreferences.
        assertEquals(View.GONE, policy()!!.findViewById<View>(R.id.privacyPolicyAcceptBtn).visibility)
    }
}
