package com.lantetor.sprinthub.driverapp.jobs

import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import java.time.Instant
import java.time.temporal.ChronoUnit.MINUTES
import org.junit.Test

class J18ArriveTest : AppTest() {
    @Test
    fun arrive() {
        editTenant("NLAB") { t ->
            val r = t.item("routes", 1001)
            r.addProperty("departure", Instant.now().minus(60, MINUTES).toString())
            r.item("stops", 10).addProperty("arrived", Instant.now().toString())
            r.item("stops", 12).addProperty("etaStart", Instant.now().plus(90, MINUTES).toString())
            r.item("stops", 12).addProperty("etaEnd", Instant.now().plus(150, MINUTES).toString())
            t.item("drivers", 11).add("timeSheet", JsonObject().apply { addProperty("id", 1); addProperty("loginTime", Instant.now().toString()) })
        }
        val main = logInLaboratory()
        startDevice(main)
        fix(40.0012, -82.9301)
        openRoute(main)
        org.robolectric.shadows.ShadowLog.stream = System.out
        for (g in 0 until stopList(main).expandableListAdapter.groupCount) println("ROW $g: ${stopRow(main, g)}")
        tapStop(main, stopIndex(main, "Lakeview Veterinary Hospital"), R.id.routeArriveBtn)
        waitUntil("eta warning") { main.currentFragment()?.javaClass?.simpleName == "EtaWarningFragment" }
        println("ETA: " + main.currentFragment()!!.requireView().texts())
        main.currentFragment()!!.requireView().findViewById<View>(R.id.etaWarningProceed).performClick()
        waitUntil("eta validation") { main.currentFragment()?.javaClass?.simpleName == "EtaValidationFragment" }
        println("TOAST " + toastText())
        println("VAL: " + main.currentFragment()!!.requireView().texts())
        println("STATE " + server.state.getAsJsonObject("records"))
        val code = server.state.getAsJsonObject("records").getAsJsonArray("generatedCodes").last().asJsonObject.get("code").asString
        main.currentFragment()!!.requireView().findViewById<EditText>(R.id.etaValidationInp).setText(code)
        main.currentFragment()!!.requireView().findViewById<View>(R.id.etaValidationSubmit).performClick()
        settle(2000)
        println("FRAG " + main.currentFragment())
        println("TOAST " + toastText())
        println("VIEW: " + main.currentFragment()!!.requireView().texts())
        main.currentFragment()!!.requireView().findViewById<View>(R.id.proximityWarningProceed)?.performClick()
        settle(5000)
        println("FRAG " + main.currentFragment())
        println("TOAST " + toastText())
        println("STATE " + server.state.getAsJsonObject("records"))
    }
}
