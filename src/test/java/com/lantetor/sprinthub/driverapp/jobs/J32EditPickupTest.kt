package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Test

class J32EditPickupTest : AppTest() {
    @Test
    fun editPreviousPickupQuantities() {
        labOrders("PICKED_UP", 4001) // picked up at the clinic: 2 specimen bags, 1 cooler box
        val main = logInLaboratory()
        departLab(main)
        stopList(main).expandableListAdapter.getGroupView(0, false, null, FrameLayout(main)).findViewById<View>(R.id.editPickup).performClick()
        waitScreen(main, "LpUpdateFragment")
        val rows = main.currentFragment()!!.requireView().findViewById<RecyclerView>(R.id.lpUpdatesExpandableList)
        rows.rows().forEach { println("ROW " + it.texts()) }
        println("ROOT " + screenTexts(main))
        tap(main, R.id.lpUpdatesNextBtn)
        println("TOAST " + toastText())
        rows.rows().first { it.texts().contains("Specimen bag") }.findViewById<View>(R.id.childUpdateItemCopy).performClick()
        answerInput("3")
        rows.rows().forEach { println("ROW " + it.texts()) }
        tap(main, R.id.lpUpdatesNextBtn)
        println("DIALOG " + dialogMessage())
        clickDialog()
        settle(500)
        println("SCREEN " + screen(main))
        settle(6000)
        db { getAllCache() }.forEach { println("CACHE ${it.endPoint} flag=${it.flag} ${it.dataBody}") }
        waitUntil("edit sent by the queue") { records("pickups").isNotEmpty() }
        println(records("pickups"))
        println(serverItem("NLAB", "routes", 1001).item("orders", 4001))
    }
}
