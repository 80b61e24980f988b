/*
 * Runs a laboratory delivery from end to end. With all four clinic orders picked up, arriving at
 * the lab opens a blind count. Its wrong totals are refused until a manager code overrides them.
 * The packages are then checked off, a verifier name and a required photo are added, and the
 * summary is sent. The server side is read back: one blind count, one override, one delivery
 * covering the four orders, one attachment, every order delivered, and no route left for the
 * driver.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class J33LabDeliveryTest : AppTest() {
    @Test
    fun blindCountOverrideThenDeliveryWithProofCompletesRoute() {
        labOrders("PICKED_UP", 4001, 4002, 4003, 4004) // all pickups done: 3 specimen bags, 3 cooler boxes, 1 slide folder
        val main = logInLaboratory()
        departLab(main)
        arriveAt(main, LAB_LAB)
        waitScreen(main, "LdQuantitiesFragment")
        val rows = main.currentFragment()!!.requireView().findViewById<ListView>(R.id.ldQuantitiesList)
        // The rows are filled only after the list has drawn all three package rows.
        waitUntil("count rows") { rows.childCount == 3 }
        // The same wrong count, 3, 2, 1 against the 3, 3, 1 that were picked up, is entered three
        // times. Each attempt is refused with a dialog, and only after the third does the app go
        // on to the verify screen.
        repeat(3) {
            listOf("3", "2", "1").forEachIndexed { i, n -> rows.getChildAt(i).findViewById<EditText>(R.id.itemQtyInp).setText(n) }
            tap(main, R.id.ldQuantitiesNextBtn)
            waitUntil("count refused") { dialogMessage() != null }
            clickDialog()
        }
        waitScreen(main, "LdVerifyFragment")
        // Three attempts still leave a single stored blind count, marked incorrect and holding the
        // entered numbers.
        val count = records("blindCounts").single()
        assertFalse(count.get("correct").asBoolean)
        assertEquals(mapOf(1 to 3, 2 to 2, 3 to 1), count.getAsJsonArray("packages").associate { it.asJsonObject.get("packageId").asInt to it.asJsonObject.get("quantity").asInt })

        typeIn(main, R.id.ldVerifyOverrideCode, records("generatedCodes").single().get("code").asString) // from the manager
        typeIn(main, R.id.ldVerifyManagerNote, "Recounted with the manager")
        tap(main, R.id.ldVerifyNextBtn)
        waitScreen(main, "LdUpdateFragment")
        assertEquals("Recounted with the manager", records("blindCountOverrides").single().get("verifierNote").asString)
        val packages = main.currentFragment()!!.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.ldUpdatesExpandableList)
        // Rows without the check-copy button return null and are skipped, so only rows that have
        // the button get ticked.
        packages.rows().forEach { it.findViewById<android.view.View?>(R.id.childCheckItemCopy)?.performClick() }
        tap(main, R.id.ldUpdatesNextBtn)
        waitScreen(main, "LdDetailsFragment")
        typeIn(main, R.id.DoVerifiedInp, "Priya Shah")
        tap(main, R.id.ldDetailsDNextBtn)
        // Next is refused without an attachment, and dismissing the message leads to the gallery.
        assertEquals(app.getString(R.string.blind_count_error_add_attachment), dialogMessage())
        clickDialog()
        waitScreen(main, "GalleryFragment")
        tapTile(main, galleryTiles(main).lastIndex) // "take photo"
        takePhoto(main)
        tap(main, R.id.galleryNextBtn)
        waitScreen(main, "LdSummaryFragment")
        assertTrue(screenTexts(main).contains("Priya Shah"))
        tap(main, R.id.ldSummaryNextBtn)
        clickDialog()

        // Both conditions are needed, because being back on the route screen does not mean the
        // attachment has been recorded yet.
        waitUntil("route completed") { screen(main) == "RouteFragment" && records("attachments").isNotEmpty() }
        val delivered = records("deliveries").single().getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(listOf(4001, 4002, 4003, 4004), delivered.map { it.get("orderId").asInt })
        assertTrue(delivered.all { it.getAsJsonArray("extras").single().asJsonObject.get("value").asString == "Priya Shah" })
        // Order 4001's own packages: its 2 bags and 1 cooler box, with the slide-folder type
        // present at 0.
        assertEquals(mapOf(1 to 2, 2 to 1, 3 to 0), delivered[0].getAsJsonArray("packages").associate { it.asJsonObject.get("type").asInt to it.asJsonObject.get("quantity").asInt })
        assertEquals(listOf(4001, 4002, 4003, 4004), records("attachments").single().getAsJsonArray("orderId").map { it.asInt })
        assertTrue((4001..4004).all { serverItem("NLAB", "routes", 1001).item("orders", it).get("status").asString == "DELIVERED" })
        waitUntil("no route left today") { main.findViewById<View>(R.id.routeListNoRouteLaboratory).visibility == View.VISIBLE }
        assertEquals(listOf("No route found", "There is no route for you today. Please contact dispatch."), screenTexts(main).takeLast(2))
    }
}
