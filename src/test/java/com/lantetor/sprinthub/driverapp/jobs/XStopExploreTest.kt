package com.lantetor.sprinthub.driverapp.jobs

import android.widget.LinearLayout
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class XStopExploreTest : AppTest() {
    @Test
    fun std() {
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        val n = stopList(main).expandableListAdapter.groupCount
        for (i in 0 until n) println("XX row $i ${stopRow(main, i)} / ${stopButtons(main, i).texts()}")
        stopButtons(main, 2).findViewById<LinearLayout>(R.id.routeCallBtn).performClick()
        settle(300)
        println("XX frag ${main.currentFragment()}")
        println("XX texts ${main.currentFragment()?.view?.texts()}")
    }
    @Test
    fun lab() {
        val main = logInLaboratory()
        openRoute(main)
        settle(1000)
        println("XX frags ${main.supportFragmentManager.fragments}")
        println("XX toast ${ShadowToast.getTextOfLatestToast()}")
    }
}
