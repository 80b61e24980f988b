package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class J29StandardDeliveryTest : AppTest() {
    @Test
    fun delivery() {
        routeUnderway(5001, 5003)
        val main = logInStandard()
        startDevice(main)
        fix(39.7294, -104.9799)
        openRoute(main, app.getString(R.string.delivery))
        println("XX rows ${(0 until stopList(main).expandableListAdapter.groupCount).map { stopRow(main, it) }}")
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        tapStopNamed(main, "Alice Morgan", R.id.routeArriveBtn)
        settle(3000)
        println("XX arrive toast ${lastToastText()} frag ${main.currentFragment()} texts ${main.currentFragment()?.view?.texts()}")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("XX D ${it.javaClass} ${it.window?.decorView?.texts()}") }
        if (main.currentFragment()?.javaClass?.simpleName == "SdOrderNoteFragment") { main.click(R.id.sdOrderNoteNextBtn); settle(500) }
        val sc = main.currentFragment()!!
        println("XX scanner ${sc} texts ${sc.view?.texts()}")
        scan(sc, "FB5002")
        settle(500)
        println("XX toast ${lastToastText()} texts ${sc.view?.texts()}")
        main.click(R.id.SdNextBtn)
        println("XX toast ${lastToastText()}")
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(4))
        scan(sc, "FB5004")
        settle(1500)
        println("XX frag ${main.currentFragment()} texts ${main.currentFragment()?.view?.texts()} toast ${lastToastText()}")
        val notes = main.findViewById<android.widget.ListView>(R.id.SdNotesList)
        val last = notes.adapter.count - 1
        notes.performItemClick(notes.adapter.getView(last, null, notes), last, 0)
        settle(300)
        println("XX frag ${main.currentFragment()}")
        main.type(R.id.SdOtherNotesInp, "Left at the back gate")
        main.click(R.id.SdOtherNextBtn)
        settle(500)
        println("XX frag ${main.currentFragment()} texts ${main.currentFragment()?.view?.texts()}")
        main.click(R.id.galleryNextBtn)
        println("XX toast ${lastToastText()}")
        val grid = main.findViewById<android.widget.GridView>(R.id.galleryGrid)
        println("XX grid ${(0 until grid.adapter.count).map { grid.adapter.getItem(it) }}")
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        settle(500)
        println("XX frag ${main.currentFragment()} texts ${main.currentFragment()?.view?.texts()}")
        val canvas = main.findViewById<View>(R.id.signCanvas)
        println("XX canvas ${canvas.width}x${canvas.height}")
        fun touch(a: Int, x: Float, y: Float) = canvas.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, a, x, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 10f, 10f); touch(android.view.MotionEvent.ACTION_MOVE, 60f, 40f); touch(android.view.MotionEvent.ACTION_MOVE, 120f, 20f); touch(android.view.MotionEvent.ACTION_UP, 120f, 20f)
        main.type(R.id.signInp, "Alice Morgan")
        main.click(R.id.signSaveBtn)
        settle(1500)
        println("XX frag ${main.currentFragment()} toast ${lastToastText()} grid ${(0 until grid.adapter.count).map { grid.adapter.getItem(it) }}")
        main.click(R.id.galleryNextBtn)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("XX D ${it.javaClass} ${it.window?.decorView?.texts()}") }
        clickDialog()
        settle(1000)
        println("XX frag ${main.currentFragment()} toast ${lastToastText()}")
        repeat(20) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); Thread.sleep(100) }
        println("XX state " + server.state.getAsJsonObject("records"))
    }
}
