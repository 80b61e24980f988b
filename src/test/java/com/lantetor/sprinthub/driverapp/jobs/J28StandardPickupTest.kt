package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class J28StandardPickupTest : AppTest() {
    fun dlg() = (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { it.isShowing.toString() + " " + it.findViewById<TextView>(android.R.id.message)?.text }

    @Test
    fun pickup() {
        val main = logInStandard()
        startDevice(main)
        fix(39.7817, -104.9566)
        val route = openRoute(main, app.getString(R.string.delivery))
        println("XX rows ${(0 until stopList(main).expandableListAdapter.groupCount).map { stopRow(main, it) }}")
        println("XX dep visible ${route.requireView().findViewById<View>(R.id.routeDepartureTab)?.visibility}")
        route.requireView().findViewById<View>(R.id.startRouteBtn).performClick()
        settle(500)
        println("XX dlg ${dlg()} toast ${ShadowToast.getTextOfLatestToast()}")
        waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
        val chk = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")!!
        val elv = chk.requireView().findViewById<android.widget.ExpandableListView>(R.id.checklistVehicleList)
        for (c in 0 until elv.expandableListAdapter.getChildrenCount(0)) elv.child(0, c).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        chk.requireView().findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
        settle(4000)
        println("XX after start toast ${ShadowToast.getTextOfLatestToast()} dlg ${dlg()} frag ${main.currentFragment()}")
        println("XX rows ${(0 until stopList(main).expandableListAdapter.groupCount).map { stopRow(main, it) }}")
        println("XX state " + server.state.getAsJsonObject("records"))
        fix(39.9853, -104.8205)
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2))
        tapStopNamed(main, "Sam Porter", R.id.routeArriveBtn)
        settle(4000)
        println("XX arrive toast ${ShadowToast.getTextOfLatestToast()} dlg ${dlg()} frag ${main.currentFragment()}")
        println("XX state " + server.state.getAsJsonObject("records"))
        ShadowDialog.getShownDialogs().forEach { println("XX D ${it.javaClass} ${it.isShowing} ${it.window?.decorView?.texts()}") }
        println("XX frags ${main.supportFragmentManager.fragments} ${main.currentFragment()?.childFragmentManager?.fragments}")
        val f = main.currentFragment()!!
        println("XX texts ${f.view?.texts()}")
        if (f.javaClass.simpleName == "SdOrderNoteFragment") { main.click(R.id.sdOrderNoteNextBtn); settle(500) }
        val sc = main.currentFragment()!!
        println("XX scanner ${sc} texts ${sc.view?.texts()} dlg ${ShadowDialog.getLatestDialog()}")
        scan(sc, "FB5001")
        settle(500)
        println("XX after scan toast ${ShadowToast.getTextOfLatestToast()} texts ${sc.view?.texts()} frag ${main.currentFragment()}")
        println("XX tts ${com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment.textToSpeech} ${org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { org.robolectric.Shadows.shadowOf(it).lastSpokenText }}")
        main.click(R.id.SpSubmitBtn)
        settle(3000)
        println("XX after submit toast ${ShadowToast.getTextOfLatestToast()} frag ${main.currentFragment()}")
        println("XX state " + server.state.getAsJsonObject("records"))
    }
}
