package com.lantetor.sprinthub.driverapp.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.ListView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class J19DirectionsTest : AppTest() {
    private fun installNavigator(pkg: String) {
        val c = ComponentName(pkg, "$pkg.Navigate")
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    @Test
    fun directions() {
        editTenant("FRESH") { t ->
            t.item("drivers", 21).getAsJsonArray("userPreferences").add(JsonObject().apply { addProperty("code", "AllowPublicTransport"); addProperty("value", true) })
        }
        val main = logInStandard()
        openRoute(main, app.getString(R.string.delivery))
        org.robolectric.shadows.ShadowLog.stream = System.out
        installNavigator("com.google.android.apps.maps")
        tapStopNamed(main, "Alice Morgan", R.id.routeDirectionBtn)
        waitScreen(main, "DirectionFragment")
        println("DIR " + screenTexts(main))
        tap(main, R.id.directionWazaBtn)
        println("TOAST " + toastText())
        tap(main, R.id.directionGoogleBtn)
        settle(300)
        val sheet = main.supportFragmentManager.fragments.last()
        println("SHEET " + sheet + " " + sheet.view?.texts())
        val l = sheet.requireView().findViewById<ListView>(R.id.googleDirectionModesList)
        l.performItemClick(l.adapter.getView(1, null, l), 1, 0)
        settle(300)
        val next = shadowOf(main).nextStartedActivity
        println("INTENT " + next + " " + next?.data + " " + next?.`package`)
        println("SCREEN " + screen(main))
    }
}
