/*
 * Screen where the driver types a mileage reading to check the current vehicle in or out, with the
 * direction chosen by the fromDashboard navigation argument. The Done button or the enter key runs
 * onDoneClicked. It checks the vehicle held in vehicleListView and the typed mileage, then builds
 * a CheckReq. Check-out sends it straight away. Check-in first looks for a locally stored route
 * and asks for confirmation if one exists. After a successful call, the profile is fetched again
 * and saved locally. If this screen is still active, navigation then pops back to the dashboard.
 */
package com.lantetor.sprinthub.driverapp.screens.main.dashboard

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.CheckIn
import com.lantetor.sprinthub.driverapp.models.api.endpoints.vehicle.CheckOut
import com.lantetor.sprinthub.driverapp.models.request.CheckReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences

class InputFragment : BaseFragment() {

    /**
     * fromDashboard true means check-in and false means check-out; both the toolbar title and
     * onDoneClicked branch on it.
     */
    private val args: InputFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Both helpers call requireView, which is valid here because onStart runs after the view
        // exists. They are skipped if the fragment has no context.
        setupTheme(context ?: return)
        setVehicleIndex(context ?: return)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These start as the plain in/out title strings. The lab variants replace them only when
        // the locally stored profile's edition equals the edition string resource.
        var vehicleIn = R.string.vehicle_in
        var vehicleOut = R.string.vehicle_out
        context?.let { GetProfile.local(it) {
            if(it?.edition == getString(R.string.edition_antech)){
                vehicleIn = R.string.vehicle_in_lab
                vehicleOut = R.string.vehicle_out_lab
            }
        } }
        activity?.findViewById<Toolbar>(R.id.toolbar)?.title =
            if (args.fromDashboard) getString(vehicleIn) else getString(vehicleOut)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cancel pops only this screen and sends nothing.
        requireView().findViewById<Button>(R.id.inCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.inDoneBtn).setOnClickListener {
            onDoneClicked(context ?: return@setOnClickListener)
        }

        // Pressing enter in the mileage field submits exactly like the Done button.
        requireView().findViewById<EditText>(R.id.inMileageInp).enterHitListener {
            onDoneClicked(context ?: return@enterHitListener)
        }
    }

    private fun setVehicleIndex(context: Context) {
        // With no current vehicle, the label and hint keep their layout defaults. Otherwise the
        // hint is vehicle_hint formatted with the vehicle's stored mileage.
        vehicleListView.currentVehicleEmb.value?.let {
            requireView().findViewById<TextView>(R.id.vehicleId).text = it.title(context)
            requireView().findViewById<EditText>(R.id.inMileageInp).hint =
                String.format(context.getString(R.string.vehicle_hint), it.mileage)
        }
    }

    /**
     * Validates in a fixed order: vehicle present, mileage not blank, mileage an Int. Each failure
     * shows its own toast and stops before any request.
     */
    private fun onDoneClicked(context: Context) {

        val currentVehicle = vehicleListView.currentVehicleEmb.value
        if (currentVehicle == null) {
            context.getString(R.string.vehicle_id_not_found).showToast()
            return
        }
        val vId = currentVehicle.id
        val mileageStr = requireView().findViewById<EditText>(R.id.inMileageInp).text.toString()
        if (mileageStr.isBlank()) {
            context.getString(R.string.please_enter_mileage).showToast()
            return
        }

        // toIntOrNull gives null for text like "12.5", "1,000" or numbers beyond Int range, so
        // those show invalid_mileage. A leading minus such as "-5" still parses.
        val mileage = mileageStr.toIntOrNull()
        if (mileage == null) {
            context.getString(R.string.invalid_mileage).showToast()
            return
        }

        val vehicleLog = CheckReq(mileage, vId)
        val currentDateTime = DateUtils.currentUtc(context)

        // Check-out path: no route check and no confirmation, the request is sent directly.
        if (!args.fromDashboard) {

            Loader.showLoading(context, context.getString(R.string.vehicle_checking_out))
            CheckOut.execute(context, vehicleLog) {
                Loader.hideLoading()
                if (it.type == ApiResultType.OK) {
                    // On success the profile is refetched, and only a non-null result is saved
                    // locally and followed by navigation. A failed or empty profile fetch leaves
                    // the screen open.
                    GetProfile.execute(context) {
                        it.data?.result?.let {
                            GetProfile.setLocal(context, it) {
                                Loader.hideLoading()
                            }
                            // Navigation happens only while this screen is still the active
                            // destination. Popping to the dashboard with inclusive false keeps the
                            // dashboard on the stack.
                            if (isActive(R.id.inputFragment)) {
                                findNavController()
                                    .popBackStack(R.id.dashboardFragment, false)
                            }
                        }
                    }
                } else {
                    (it.errorMessage ?: context.getString(R.string.network_error)).showToast()
                }
            }
        } else {

            // A non-null locally stored route id means a route is already saved, so the driver
            // must confirm before check-in goes ahead.
            GetStops.idLocal(context) {
                if (it != null) {
                    showCheckinWarning(context, vehicleLog)
                } else {
                    checkIn(context, vehicleLog)
                }
            }


        }
    }

    private fun showCheckinWarning(context: Context, vehicleLog: CheckReq) {
        // Only the positive button continues to checkIn. Choosing no or dismissing the dialog
        // sends nothing.
        Dialogs.showConfirmation(
            context,
            context.getString(R.string.warning),
            context.getString(R.string.check_in_remove_route),
            true,
            context.getString(R.string.yes).toUpperCase(),
            context.getString(R.string.no).toUpperCase()
        ) { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                checkIn(context, vehicleLog)
            }
        }




    }


    /**
     * Mirrors the check-out flow: loader, request, profile refetch and local save, then
     * conditional pop to the dashboard. Failures toast the server message, or network_error when
     * none is given.
     */
    private fun checkIn(context: Context, vehicleLog: CheckReq) {
        Loader.showLoading(context, context.getString(R.string.vehicle_checking_in))
        CheckIn.execute(context, vehicleLog) {
            Loader.hideLoading()
            if (it.type == ApiResultType.OK) {
                GetProfile.execute(context) {
                    it.data?.result?.let {
                        GetProfile.setLocal(context, it) {
                            Loader.hideLoading()
                        }
                        if (isActive(R.id.inputFragment)) {
                            findNavController()
                                .popBackStack(R.id.dashboardFragment, false)
                        }
                        // After a successful check-in that returns a profile, stores the
                        // getting_route text as the force-refresh message in the stop preferences.
                        GetStopsPreferences.getInstance(context)
                            .forceRefreshMessage = context.getString(R.string.getting_route)
                    }
                }
            } else {
                (it.errorMessage ?: context.getString(R.string.network_error)).showToast()
            }
        }

    }

    private fun setLocal(
        context: Context,
        mileage: Int,
        vehicle: Int,
        isCheckOut: Boolean,
        dateTime: String
    ) {
        if (isCheckOut) {
            CheckOut.setLocal(
                context,
                mileage, vehicle, dateTime
            )
        } else {
            CheckIn.setLocal(
                context,
                mileage, vehicle, dateTime
            )
        }

        if (isActive(R.id.inputFragment)) {
            findNavController()
                .popBackStack(R.id.dashboardFragment, false)
        }


    }

    /**
     * Applies ViewUtils.company to the Done button. This runs from onStart, so it repeats each
     * time the fragment starts.
     */
    private fun setupTheme(context: Context) {
        ViewUtils.company(context, requireView().findViewById<Button>(R.id.inDoneBtn))
    }
}
