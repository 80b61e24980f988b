/*
 * Shows the driver's vehicle, personal and address details from the driverView profile LiveData,
 * and offers a hidden switch for location debug mode. onViewCreated wires a long press on the
 * vehicle name to the debug dialog unless the stored server type matches production. Each onStart
 * registers the profile observer again, and it fills the text views whenever the profile changes.
 * The dialog sets the static LocationUpdatesService.DEBUG_MODE flag, then asks the MainActivity
 * service to restart location updates.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.utils.services.LocationUpdatesService

class ProfileFragment: BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onStart() {
        super.onStart();

        setUpView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If no server data is stored, serverType is null. That differs from a non-null production
        // type, so the long press is enabled.
        val serverType = ServerPreferences.getInstance(requireContext()).data?.type

        // Outside production, a long press on the vehicle name toggles location debug mode
        if (serverType != ServerType.PRODUCTION.data.type) {
            requireView().findViewById<TextView>(R.id.vehicleNameTxt).setOnLongClickListener {
                toggleLocationDebugMode()

                true
            }
        } else {
            // Clears any earlier listener so that a long press does nothing on production.
            requireView().findViewById<TextView>(R.id.vehicleNameTxt).setOnLongClickListener(null)
        }
    }

    fun toggleLocationDebugMode() {
        Dialogs.showConfirmation(
            requireContext(),
            "Debug mode",
            "Enable debug mode for location updates",
            positiveButton = "YES",
            negativeButton = "NO",
            listener = DialogInterface.OnClickListener() { di: DialogInterface, i: Int ->
                when (i) {
                    // YES sets the flag and NO clears it. Any other button value leaves the flag
                    // as it was, but updates are still restarted below.
                    DialogInterface.BUTTON_POSITIVE -> LocationUpdatesService.DEBUG_MODE = true
                    DialogInterface.BUTTON_NEGATIVE -> LocationUpdatesService.DEBUG_MODE = false
                }
                // The restart is skipped when the fragment is detached or the service reference is
                // null. The host must be MainActivity or the cast throws.
                activity?.let {
                    writeLog("BaseFragment", "Enabled debug mode for location services = " + LocationUpdatesService.DEBUG_MODE, )
                    (it as MainActivity).mService?.restartLocationUpdates()
                }
            }
        )
    }

    private fun setUpView() {
        val na = getString(R.string.none)
        // This runs from onStart, so the previous start's observer is removed before a new one is
        // added.
        driverView?.profile?.removeObservers(this)
        // The fragment itself, not its view lifecycle, owns this observer, so it stays registered
        // until it is removed at the next onStart or the fragment is destroyed.
        driverView?.profile?.observe(this, Observer {
            activity?.let { activity->
                if (it != null) {
                    it.vehicle?.let {
                        requireView().findViewById<TextView>(R.id.vehicleNameTxt)?.text = it.name
                        requireView().findViewById<TextView>(R.id.vehicleIdTxt)?.text = it.id.toString()
                        // A null mileage sets null text, which a TextView shows as empty.
                        requireView().findViewById<TextView>(R.id.vehicleMileageTxt)?.text = it.mileage?.toString()
                    }
                    it.user.apply {
                        requireView().findViewById<TextView>(R.id.driverFullNameTxt)?.text = fullName(activity.applicationContext)
                        requireView().findViewById<TextView>(R.id.driverIdTxt)?.text = id.toString()
                        // A missing phone number shows the R.string.none text instead.
                        requireView().findViewById<TextView>(R.id.driverPhoneTxt)?.text = phoneNumber?: na
                    }
                    it.contact?.apply {
                        requireView().findViewById<TextView>(R.id.driverAddressTxt)?.text = address.getAllAddress(activity.applicationContext)
                    }
                }
            }
        })

    }
}
