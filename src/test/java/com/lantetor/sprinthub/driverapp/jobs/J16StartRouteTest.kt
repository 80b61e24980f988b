package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class J16StartRouteTest : AppTest() {
    @Test
    fun startAtStartPoint() {
        editTenant("FRESH") { t ->
            t.add("checklist", com.google.gson.JsonArray())
            t.item("routes", 2001).addProperty("loadDate", java.time.Instant.now().plus(java.time.Duration.ofDays(1)).toString())
        }
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        org.robolectric.shadows.ShadowLog.stream = System.out
        gps(39.7817, -104.9566)
        tapStop(main, 0, R.id.routeArriveBtn)
        println("DIALOG1 " + dialogMessage())
        clickDialog()
        settle(3000)
        println("TOAST " + toastText())
        println("DIALOG " + dialogMessage())
        println("FRAGS " + main.supportFragmentManager.fragments)
        println("ROOT: " + main.window.decorView.texts())
        println("STATE " + server.state.getAsJsonObject("records"))
    }
}
