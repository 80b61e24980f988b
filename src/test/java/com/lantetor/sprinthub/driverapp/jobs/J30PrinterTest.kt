package com.lantetor.sprinthub.driverapp.jobs

import android.bluetooth.BluetoothAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.route.PrintersFragment
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class J30PrinterTest : AppTest() {
    @Test
    fun printer() {
        pairPrinter(MAC, "ZQ520 Dock")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val main = logInStandard()
        openMenu(main, app.getString(R.string.settings), "SettingsFragment")
        settingsRow(main, "Connect to printer")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("XX D ${it.javaClass} ${it.window?.decorView?.texts()}") }
        clickDialog()
        val req = shadowOf(main).nextStartedActivityForResult
        println("XX req ${req?.intent} ${req?.requestCode}")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(main).receiveResult(req.intent, android.app.Activity.RESULT_OK, null)
        settle(1000)
        println("XX bt list ${com.lantetor.sprinthub.driverapp.utils.BluetoothUtils.printerList} frags ${main.supportFragmentManager.fragments}")
        settingsRow(main, "Connect to printer")
        val dialog = main.supportFragmentManager.findFragmentByTag(PrintersFragment.TAG) as PrintersFragment
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.printersList)
        waitUntil("printer discovered") { (list.adapter?.itemCount ?: 0) > 0 }
        println("XX dialog texts ${dialog.view?.texts()} toast ${lastToastText()}")
        list.measure(0,0); list.layout(0,0,1000,1000)
        println("XX children ${list.childCount}")
        val row = list.getChildAt(0) ?: list.adapter!!.createViewHolder(list, 0).also { (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(it, 0) }.itemView
        row.findViewById<View>(R.id.printerToggle).performClick()
        settle(500)
        println("XX toast ${lastToastText()} zpl '${zpl(MAC)}'")
        dialog.requireView().findViewById<View>(R.id.printersNextBtn).performClick()
        settle(500)
        val sl = main.findViewById<android.widget.ListView>(R.id.settingsList)
        println("XX settings ${(0 until sl.adapter.count).map { sl.adapter.getView(it, null, sl).texts() }}")
        settingsRow(main, "Print horizontal orientation")
        println("XX orientation ${com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences.getInstance(app).printerOrientation}")
        openMenu(main, app.getString(R.string.dashboard), "DashboardFragment")
        main.click(R.id.dashboardProfileImg)
        settle(500)
        println("XX zpl '${zpl(MAC)}'")
    }
    companion object { const val MAC = "AC:3F:A4:00:00:30" }
}
