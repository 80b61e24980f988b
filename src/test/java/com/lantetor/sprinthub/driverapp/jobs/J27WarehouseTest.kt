package com.lantetor.sprinthub.driverapp.jobs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup.PickupStatusModal
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class J27WarehouseTest : AppTest() {
    @Test
    fun scanInPrintsLabelOffersStartAndAssignsLoad() {
        pairPrinter(MAC, "ZQ520 Dock")
        val main = logInStandard()
        startDevice(main)
        fix(39.7817, -104.9566)
        connectPrinter(main, MAC).dismiss()
        openMenu(main, app.getString(R.string.pickup), "WarehouseFragment")
        val warehouse = main.currentFragment()!!
        waitUntil("status picker") { warehouse.childFragmentManager.fragments.plus(warehouse.parentFragmentManager.fragments).any { it is PickupStatusModal } }
        val modal = warehouse.parentFragmentManager.fragments.first { it is PickupStatusModal }
        val rows = modal.requireView().findViewById<RecyclerView>(R.id.listPickupStatus)
        println("XX rows ${rows.adapter?.itemCount} dlg ${latestDialog()} ${org.robolectric.shadows.ShadowDialog.getLatestDialog()}")
        val h = rows.adapter!!.createViewHolder(rows, rows.adapter!!.getItemViewType(0)).also { (rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, 0) }
        h.itemView.performClick()
        settle(300)
        println("XX btn " + main.text(R.id.scannerStatusBtn))
        scan(warehouse, "FB5003")
        waitUntil("load shown") { main.text(R.id.warehouseLoadListTxt) == "2001" }
        println("XX ${main.text(R.id.warehouseVehicleTxt)} ${main.text(R.id.warehouseSortOrderTxt)} zpl=${zpl(MAC)}")
        settle(500)
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("XX dlg ${d.findViewById<TextView>(android.R.id.message)?.text} toast ${ShadowToast.getTextOfLatestToast()}")
        clickDialog()
        waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")?.view != null }
        val chk = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")!!
        val elv = chk.requireView().findViewById<android.widget.ExpandableListView>(R.id.checklistVehicleList)
        val ad = elv.expandableListAdapter
        println("XX groups ${ad.groupCount} ${(0 until ad.groupCount).map { ad.getChildrenCount(it) }}")
        for (c in 0 until ad.getChildrenCount(0)) ad.getChildView(0, c, false, null, elv).findViewById<android.view.View>(R.id.childItemVehicleChecklistActionView).performClick()
        settle(300)
        chk.requireView().findViewById<android.view.View>(R.id.checklistVehicleSubmitBtn).performClick()
        settle(3000)
        println("XX toast ${ShadowToast.getTextOfLatestToast()} chk ${main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist")}")
        main.type(R.id.manualScanInp, "FB5101")
        main.click(R.id.manualScanBtn)
        waitUntil("load shown") { main.text(R.id.warehouseLoadListTxt) == "2002" }
        settle(300)
        val d2 = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        println("XX dlg2 ${d2.findViewById<TextView>(android.R.id.message)?.text} zpl ${zpl(MAC).length}")
        clickDialog()
        main.click(R.id.scannerAssignBtn)
        settle(2000)
        println("XX toast ${ShadowToast.getTextOfLatestToast()}")
        println("XX state ${server.state.getAsJsonObject("records")}")
    }

    companion object { const val MAC = "AC:3F:A4:00:00:27" }
}
