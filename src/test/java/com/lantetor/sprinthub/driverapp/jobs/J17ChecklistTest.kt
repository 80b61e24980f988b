package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.ExpandableListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test

class J17ChecklistTest : AppTest() {
    @Test
    fun checklist() {
        val main = logInLaboratory()
        openRoute(main)
        gps(40.0012, -82.9301)
        tapStop(main, 0, R.id.routeArriveBtn)
        waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") != null }
        settle(200)
        val dlg = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") as androidx.fragment.app.DialogFragment
        org.robolectric.shadows.ShadowLog.stream = System.out
        val list = dlg.requireView().findViewById<ExpandableListView>(R.id.checklistVehicleList)
        fun item(g: Int, c: Int) = list.child(g, c)
        for (g in 0 until list.expandableListAdapter.groupCount) for (c in 0 until list.expandableListAdapter.getChildrenCount(g)) println("ITEM $g $c ${item(g, c).texts()}")
        dlg.requireView().findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick(); settle(300)
        println("TOAST1 " + toastText())
        item(0, 0).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        item(0, 1).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        item(1, 0).findViewById<View>(R.id.childItemVehicleChecklistLabelView).performClick(); settle(100)
        println("DLG " + dialogMessage())
        clickDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        for (g in 0 until list.expandableListAdapter.groupCount) for (c in 0 until list.expandableListAdapter.getChildrenCount(g)) println("ITEM $g $c ${item(g, c).texts()}")
        println("HEAD " + dlg.requireView().texts())
        dlg.requireView().findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
        waitUntil("dismissed") { !dlg.isAdded }
        settle(1000)
        println("TOAST " + toastText())
        println("ROOT: " + main.window.decorView.texts())
        println("STATE " + server.state.getAsJsonObject("records"))
    }
}
