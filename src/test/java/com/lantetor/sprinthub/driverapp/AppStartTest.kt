/*
 * Checks that the launcher intent resolves to SetupActivity, follows it to LoginActivity, and
 * verifies that the login form is visible. It then prints every visible non-blank text and draws
 * the root view into a PNG file. Native graphics mode makes the drawing produce real pixels.
 */
package com.lantetor.sprinthub.driverapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start, as the README's start command runs it: the launcher intent from the manifest
 * opens SetupActivity, which hands over to the login screen. Prints the screen's texts and saves it
 * as target/login-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun launcherActivityReachesLoginScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SetupActivity::class.java.name, launch.component!!.className)
        // start and startNext come from AppTest; the cast fails the test if the next activity is
        // not LoginActivity.
        val login = startNext(start(SetupActivity::class.java, launch)) as LoginActivity
        // Called before reading the root's size and drawing it, since both need a laid-out window.
        settle()
        val root = login.window.decorView
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userLogInView).visibility)
        texts(root).forEach { println("screen text: $it") }
        // The bitmap takes the root view's measured size, so a zero-sized root would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/login-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Walks the tree depth first. A hidden view hides its whole subtree, and blank texts are
     * dropped.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // Buttons and edit fields are TextViews too, so their labels and contents are listed.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
