/*
 * Lists the driver's settings, rebuilt from DashboardFragment.profile on every onStart, and
 * handles taps on the rows. A tap on a non-editable row only shows a toast. A Boolean row flips
 * its value, and the value is saved to SettingsPreferences only when the title is one of two known
 * strings. Any other editable row starts the printer search, which checks Bluetooth, offers to
 * turn it on, then opens PrintersFragment; closing that screen rebuilds the list.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.SettingsItemDetails
import com.lantetor.sprinthub.driverapp.models.shared.settingItemList
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.PrintersFragment
import com.lantetor.sprinthub.driverapp.utils.BluetoothUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ListSettingsAdapter

class SettingsFragment : BaseFragment() {
    private var list: ListSettingsAdapter?= null
    /**
     * The click callback reads this field at tap time, so an index maps into the list most
     * recently built by setupView.
     */
    private var values:ArrayList<SettingsItemDetails> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onStart() {
        super.onStart()

        context?.let {
            setupView(it)
        }
    }

    private fun setupView(context: Context) {
        val pref = SettingsPreferences.getInstance(context)
        // apply returns the profile itself, so the toast at the end shows only when the profile is
        // null.
        DashboardFragment.profile?.apply {
            values = settingItemList(context, this)
            list = ListSettingsAdapter(context, values = values) { index ->

                val item = values[index]
                if(item.isEditable) {
                    when(val data = item.data) {
                        is Boolean -> {

                            // Titles are matched as literal strings, and a Boolean row with any
                            // other title changes only its displayed value. For example, tapping
                            // "Voice notification" while data is true saves false.
                            when (item.title) {
                                "Voice notification" -> {
                                    pref.voiceNotificationEnabled = !data
                                }
                                "Print horizontal orientation" -> {
                                    pref.printerOrientation = !data
                                }
                            }

                            // The item is flipped in place and the adapter redrawn, so the row
                            // shows the new value without the list being rebuilt.
                            item.data = !data
                            list?.notifyDataSetChanged()
                        }
                        else -> {
                            this@SettingsFragment.searchPrinters()
                        }
                    }

                } else {
                    showToast(String.format(context.getString(R.string.is_for_view_only), item.title))
                }
            }

            requireView().findViewById<ListView>(R.id.settingsList).adapter = list

        }?: showToast(context.getString(R.string.profile_not_found))
    }

    private fun searchPrinters() {
        if(BluetoothUtils.isEnabled()) {
            this.showPrinterList()
        } else Dialogs.showConfirmation(requireContext(),
            title = "Bluetooth State",
            message = "Bluetooth is currently powered off",
            positiveButton = "Turn on", negativeButton = "Dismiss",
            listener = object: DialogInterface.OnClickListener
            {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Only the positive button acts, and Dismiss does nothing here.
                    when(which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            BluetoothUtils.enableBluetooth(requireActivity()) {
                                this@SettingsFragment.showPrinterList()
                            }
                        }
                    }
                }
            })
    }

    fun showPrinterList() {
        this@SettingsFragment.activity?.supportFragmentManager?.let {
            PrintersFragment.show(it) {
                writeLog("BaseFragment", "Closed printer fragment")
                // The list is rebuilt from the profile once the printer screen closes. If the
                // fragment is detached by then, nothing is rebuilt.
                context?.let { this.setupView(it) }
            }
        }
    }
}
