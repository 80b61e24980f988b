package com.lantetor.sprinthub.driverapp

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityReachesLoginScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SetupActivity::class.java.name, launch.component!!.className)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userLogInView).visibility)
    }
}
