package com.lantetor.sprinthub.driverapp.jobs

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class XBgTest : AppTest() {
    @Test
    fun explore() {
        val t0 = System.currentTimeMillis()
        val main = logInLaboratory()
        println("XX login ${System.currentTimeMillis()-t0}")
        val svc = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), svc.onBind(Intent()))
        val list = main.findViewById<ListView>(R.id.mainDrawerList)
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Any).let { o -> o.javaClass.getMethod("getId").invoke(o) } == R.id.routeFragment }
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        waitUntil("route") { main.currentFragment()?.javaClass?.simpleName == "RouteFragment" }
        waitUntil("popup") { shadowOf(app).latestPopupWindow != null }
        println("XX popup ${System.currentTimeMillis()-t0}")
        val pw = shadowOf(app).latestPopupWindow
        pw.contentView.findViewById<View>(R.id.disclosureTurnOn).performClick()
        val req = shadowOf(main).lastRequestedPermission
        println("XX req ${req?.requestedPermissions?.toList()} ${req?.requestCode}")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle(1000)
        println("XX started service ${shadowOf(app).peekNextStartedService()} bound ${shadowOf(app).boundServiceConnections}")
        println("XX mService ${main.mService}")
        val route = main.currentFragment()!!
        route.requireView().findViewById<View>(R.id.startRouteBtn).performClick()
        settle(300)
        waitUntil("checklist") { main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") != null }
        val chk = main.supportFragmentManager.findFragmentByTag("RouteVehicleChecklist") as DialogFragment
        waitUntil("checklist view") { chk.view != null }
        val elv = chk.requireView().findViewById<ExpandableListView>(R.id.checklistVehicleList)
        val ad = elv.expandableListAdapter
        println("XX groups ${ad.groupCount}")
        for (c in 0 until ad.getChildrenCount(0)) ad.getChildView(0, c, false, null, elv).findViewById<View>(R.id.childItemVehicleChecklistActionView).performClick()
        settle(300)
        chk.requireView().findViewById<View>(R.id.checklistVehicleSubmitBtn).performClick()
        waitUntil("departed") { server.state.getAsJsonObject("records").has("startTimes") }
        println("XX departed ${System.currentTimeMillis()-t0}")
        val svc2 = main.mService!!
        val cbf = LocationUpdatesService::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }
        val cb = cbf.get(svc2) as com.google.android.gms.location.LocationCallback
        fun loc(lat: Double, lng: Double) = android.location.Location("fused").apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        var lat = 39.9975
        repeat(25) { cb.onLocationResult(com.google.android.gms.location.LocationResult.create(listOf(loc(lat, -83.0071)))); lat += 0.001; settle(100) }
        settle(3000)
        println("XX batch ${svc2.vehicleLocationList.size} ${svc2.setStatusForOrdersItemList.size} loc=${com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).currentLocation}")
        settle(3000)
        println("XX state " + server.state.getAsJsonObject("records"))
        app.sendBroadcast(Intent("android.location.MODE_CHANGED"))
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        println("XX callbacks ${shadowOf(cm).networkCallbacks}")
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val r = server.dispatchWillCall(1001)
        println("XX dispatch $r")
        settle(6000)
        println("XX spoken ${shadowOf(main.voiceNotification).spokenTextList}")
        println("XX events " + server.state.getAsJsonObject("records").get("events"))
        println("XX locs " + server.state.getAsJsonObject("records").get("vehicleLocations"))
        println("XX token before ${com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).authToken}")
        com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).loginTime = System.currentTimeMillis() - 61*60000
        settle(5000)
        println("XX token after ${com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences.getInstance(app).authToken}")
        println("XX ${System.currentTimeMillis()-t0}")
        for (tag in listOf("LocationUpdatesService", "VEHICLE LOG", "LoginPreferences", "PushNotifManager")) org.robolectric.shadows.ShadowLog.getLogsForTag(tag).forEach { println("LOG $tag ${it.msg}") }
        println("XX flags sending=${svc2.sendingCache} auth=${svc2.authenticating} need=${svc2.needToAuthenticate}")
        kotlinx.coroutines.runBlocking { println("XX cache " + com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb.getInstance(app).driveDao().getAllCache().map { "${it.endPoint} ${it.flag} ${it.priorityNumber} ${it.userId}" }) }
    }
}
