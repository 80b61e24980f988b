/*
 * Drives the warehouse pickup flow through the main activity. A paired printer is connected, then
 * the Pickup menu entry opens WarehouseFragment. The status picker shown with it sets the scan
 * status. Each scanned tag fills the load fields, writes a scan record and sends a label to the
 * printer, and the start-route prompt leads through the vehicle checklist. The second test
 * recreates the activity while the picker is open and checks which picker is left.
 */
package com.lantetor.sprinthub.driverapp.jobs

import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup.PickupStatusModal
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J27: the drawer's Pickup screen scans a tag in, shows and prints its load, offers the route start and assigns a load. */
class J27WarehouseTest : AppTest() {
    @Test
    fun scanInPrintsLabelStartsRouteAndAssignsLoad() {
        pairPrinter(MAC, "ZQ520 Dock")
        val main = logInStandard()
        startDevice(main)
        fix(FRESH_WAREHOUSE.second, FRESH_WAREHOUSE.third)
        connectPrinter(main, MAC).dismiss()
        openMenu(main, app.getString(R.string.pickup), "WarehouseFragment")
        val warehouse = main.currentFragment()!!
        // The picker is looked up among the parent fragment manager's fragments, next to
        // WarehouseFragment, not among its own children.
        waitUntil("status picker") { warehouse.parentFragmentManager.fragments.any { it is PickupStatusModal } }
        val statuses = warehouse.parentFragmentManager.fragments.first { it is PickupStatusModal }.requireView()
            .findViewById<RecyclerView>(R.id.listPickupStatus)
        // Flattening each row's texts checks the order of the two statuses and also that each row
        // carries a single text.
        assertEquals(listOf("Loaded on vehicle", "Received at warehouse"), statuses.rows().flatMap { it.texts() })
        statuses.row(0).performClick()
        assertEquals("LOADED ON VEHICLE", main.text(R.id.scannerStatusBtn))

        scan(warehouse, "FB5003")
        waitUntil("load shown") { main.text(R.id.warehouseLoadListTxt) == "2001" }
        assertEquals(listOf("301", "4"), listOf(main.text(R.id.warehouseVehicleTxt), main.text(R.id.warehouseSortOrderTxt)))
        // single() also fails if the scan wrote more or fewer than one record.
        assertEquals(4, records("warehouseScans").single().get("orderStatusTypeId").asInt)
        // The whole printed ZPL is the failure message, so a mismatch shows what was sent; both
        // field data blocks must be in it.
        assertTrue(zpl(MAC), zpl(MAC).contains("^FD001\\&^FS") && zpl(MAC).contains("^FD4\\&^FS"))

        waitUntil("start offered") { dialogMessage() == app.getString(R.string.scan_completed_ask_start_route) }
        clickDialog()
        passVehicleChecklist(main)
        waitUntil("route started") { records("startTimes").any { it.get("routeId").asInt == 2001 } }

        main.type(R.id.manualScanInp, "FB5101")
        main.click(R.id.manualScanBtn)
        // The second tag's load is shown only after the route-date warning is dismissed.
        waitUntil("date warning") { dialogMessage()?.contains("check route date") == true }
        clickDialog()
        assertEquals("2002", main.text(R.id.warehouseLoadListTxt))
        main.click(R.id.scannerAssignBtn)
        // Assigning moves vehicle 301's active route on the server from the started load 2001 to
        // 2002.
        waitUntil("load assigned") { serverItem("FRESH", "vehicles", 301).get("activeRouteId").asInt == 2002 }
    }

    @Test
    fun statusPickerOpenWhenTheScreenIsRecreatedCloses() {
        val main = logInStandard()
        startDevice(main)
        openMenu(main, app.getString(R.string.pickup), "WarehouseFragment")
        waitUntil("status picker") { main.currentFragment()!!.parentFragmentManager.fragments.any { it is PickupStatusModal } }
        main.recreate() // a rotation
        settle()
        // Robolectric's shadow keeps its ActivityController in a private field named controller.
        // Reading it by reflection yields the activity that recreate built, since main still
        // points at the old one.
        val recreated = (shadowOf(main).javaClass.getDeclaredField("controller").apply { isAccessible = true }.get(shadowOf(main)) as ActivityController<*>).get() as MainActivity
        assertTrue(recreated !== main)
        val pickers = recreated.currentFragment()!!.parentFragmentManager.fragments.filterIsInstance<PickupStatusModal>()
        // A list of one shows that the picker the fragment manager restores from the old activity
        // is gone. Only the one the recreated screen opens is left, with its two statuses.
        assertEquals(listOf(2), pickers.map { it.requireView().findViewById<RecyclerView>(R.id.listPickupStatus).adapter!!.itemCount }) // the screen's own new picker
    }

    companion object { const val MAC = "AC:3F:A4:00:00:27" }
}
