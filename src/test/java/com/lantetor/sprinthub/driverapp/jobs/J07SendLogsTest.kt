/*
 * Tests the concern report started from the login screen. A long press on the version label asks
 * for a message. Blank input is refused with a dialog; real input starts an ACTION_SEND intent
 * whose text holds the concern and whose stream is a content URI to a zip of the logs. The zip is
 * then read back through the app's content resolver, so the provider path and the zip contents are
 * checked together.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.answerInput
import com.lantetor.sprinthub.driverapp.support.dialogMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.zip.ZipInputStream

class J07SendLogsTest : AppTest() {
    @Test
    fun longPressOnTheVersionZipsTheLogsAndSharesThemThroughTheFileProvider() {
        val login = startNext(start(SetupActivity::class.java)) as LoginActivity
        login.findViewById<View>(R.id.ssVersion).performLongClick()
        // Two spaces are refused like an empty message, so the input is trimmed before the
        // emptiness check.
        answerInput("  ")
        assertEquals(app.getString(R.string.please_enter_concern_message), dialogMessage())
        clickDialog()

        login.findViewById<View>(R.id.ssVersion).performLongClick()
        answerInput("Route list froze")
        // nextStartedActivity also removes the intent from the shadow's queue, so it is read only
        // once.
        val mail = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App Concern: Route list froze"))
        val zip = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lantetor.sprinthub.driverapp.provider/logs/logs.zip", zip.toString())
        // read through the provider, left open: closing its ParcelFileDescriptor needs java.io opened to the host JVM
        val names = ZipInputStream(app.contentResolver.openInputStream(zip)).let { z -> generateSequence { z.nextEntry?.name }.toList() }
        // names.toString() becomes the failure message, showing the actual entries. The isNotEmpty
        // check matters because all() on an empty list is true.
        assertTrue(names.toString(), names.isNotEmpty() && names.all { it.matches(Regex("logs_\\d+\\.txt")) })
    }
}
