package com.lantetor.sprinthub.driverapp.jobs

import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class XStopExploreTest : AppTest() {
    @Test
    fun willcall() {
        val main = logInLaboratory()
        openRoute(main)
        println("XX dispatch " + server.dispatchWillCall(1001))
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        waitUntil("new orders") { main.supportFragmentManager.findFragmentByTag("NewOrdersFragment") != null }
        settle(500)
        println("XX frags ${main.supportFragmentManager.fragments}")
        println("XX fc ${com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment.route?.forConfirmation} ost ${com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment.profile?.orderStatusType}")
        val tok = com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).authToken
        val c = java.net.URL(server.url + "api/services/app/Route/GetStops").openConnection() as java.net.HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + tok)
        println("XX http " + c.inputStream.readBytes().toString(Charsets.UTF_8).let { it.substring(it.indexOf("forConfirmation")).take(600) })
        println("XX db " + kotlinx.coroutines.runBlocking { com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb.getInstance(app).driveDao().selectDestinations().map { it.id to it.destinationType } })
        val f = main.supportFragmentManager.findFragmentByTag("NewOrdersFragment") as DialogFragment
        println("XX texts ${f.view?.texts()}")
        val l = f.requireView().findViewById<ExpandableListView>(R.id.newOrdersList)
        println("XX child ${l.child(0,0).texts()}")
        l.child(0,0).findViewById<android.view.View>(R.id.childItemVehicleChecklistActionView).performClick()
        settle(200)
        println("XX texts2 ${f.view?.texts()}")
        f.requireView().findViewById<android.view.View>(R.id.newOrdersNextBtn).performClick()
        settle(3000)
        println("XX frags ${main.supportFragmentManager.fragments} toast ${ShadowToast.getTextOfLatestToast()}")
        println("XX state " + server.state.getAsJsonObject("records"))
        println("XX route " + server.state.getAsJsonArray("tenants")[0].asJsonObject.getAsJsonArray("routes")[0].asJsonObject.getAsJsonArray("orders").last())
    }
}
