package com.lantetor.sprinthub.driverapp.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.widget.ListView
import android.widget.ExpandableListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.AppTest
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

class XBgTest : AppTest() {
    @Test
    fun explore() {
        val t0 = System.currentTimeMillis()
        val main = logInLaboratory()
        println("XX login ${System.currentTimeMillis()-t0}")
        val list = main.findViewById<ListView>(R.id.mainDrawerList)
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains("routeFragment") || (list.adapter.getItem(it) as? Any)?.let { o -> o.javaClass.getMethod("getId").invoke(o) } == R.id.routeFragment }
        list.performItemClick(list.adapter.getView(i, null, list), i, 0)
        waitUntil("route") { main.currentFragment()?.javaClass?.simpleName == "RouteFragment" }
        waitUntil("popup") { shadowOf(app).latestPopupWindow != null }
        println("XX popup ${System.currentTimeMillis()-t0}")
        val pw = shadowOf(app).latestPopupWindow
        pw.contentView.findViewById<android.view.View>(R.id.disclosureTurnOn).performClick()
        val req = shadowOf(main).lastRequestedPermission
        println("XX req ${req?.requestedPermissions?.toList()} ${req?.requestCode}")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        settle(2000)
        println("XX started service ${shadowOf(app).peekNextStartedService()} bound ${shadowOf(app).boundServiceConnections}")
        println("XX state " + server.state.getAsJsonObject("records"))
        println("XX mService ${main.mService}")
    }
}
