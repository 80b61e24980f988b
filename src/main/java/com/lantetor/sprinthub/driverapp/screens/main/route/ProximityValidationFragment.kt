/*
 * Shows a screen where the driver enters a validation code for the first order at the current
 * route destination. On start it sets the submit button label and an order-id prompt. Either
 * submit path sends the code and order id through ValidateProximityCode behind a loader. On an OK
 * result it hands control to the arrival lock button callback held in
 * ProximityWarningFragment.flag; otherwise it shows the error as a toast.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.ValidateProximityCode
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.request.ValidateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.Formulas
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton

class ProximityValidationFragment : BaseFragment() {

    /**
     * Read once when the fragment is constructed, so this instance never sees later changes to
     * RouteFragment.destination.
     */
    private var destination: DestinationEnt? = RouteFragment.destination

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_proximity_validation, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the label and prompt are refreshed each time the screen returns;
        // nothing happens if the fragment has no context.
        context?.setupView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cancel
        requireView().findViewById<Button>(R.id.proximityValidationCancel).setOnClickListener {
            findNavController().popBackStack()
        }

        // Submit
        requireView().findViewById<EditText>(R.id.proximityValidationInp).apply {
            // Pressing enter in the input runs the same validate() as the submit button, so the
            // two paths cannot diverge.
            enterHitListener { this@ProximityValidationFragment.context?.validate() }
        }
        requireView().findViewById<PrimaryColorButton>(R.id.proximityValidationSubmit)
                .setOnClickListener { context?.validate() }
    }

    private fun Context.setupView() {
        // Button label
        ProximityWarningFragment.flag?.arrivalLockButton?.title?.let {
            requireView().findViewById<PrimaryColorButton>(R.id.proximityValidationSubmit).text =
                    it
        }

        // Subtitle
        val currentLocation = loginPref.currentLocation
        // Each early return below also skips the prompt at the end, leaving the layout's text in
        // place.
        if (currentLocation == null) {
            showToast(getString(R.string.current_location_not_found))
            return
        }
        val destinationGeocode = destination?.contact?.address?.geocode
        if (destinationGeocode == null) {
            showToast(getString(R.string.destination_details_not_found))
            return
        }
        val orderId = destination?.orders?.firstOrNull()?.id
        if (orderId == null) {
            showToast(getString(R.string.order_id_not_found))
            return
        }
        val miles = Formulas.distanceInMiles(currentLocation, destinationGeocode)
        val displayMiles = miles * 1000 >= 5
        val distance = if (displayMiles) miles else Formulas.milesToFeet(miles)
        val distanceLabel =
                if (displayMiles) getString(R.string.miles) else getString(R.string.feet)

        // The subtitle always gets the same fixed message, whatever the destination.
        requireView().findViewById<TextView>(R.id.warningSubtitleTxt)?.let { subtitleTxt ->
            subtitleTxt.text =
                    getString(R.string.destination_proximity_message_laboratory)
        }

        // The first order's id is formatted into the prompt, so the driver knows which order the
        // code belongs to.
        requireView().findViewById<TextView>(R.id.proximityValidationLabel).text =
                String.format(getString(R.string.destination_validate_order_id), orderId.toString())
    }

    private fun Context.validate() {
        // The text is sent untrimmed: isBlank rejects whitespace-only input, but surrounding
        // spaces in a real code are kept.
        val code = requireView().findViewById<EditText>(R.id.proximityValidationInp).text.toString()
        val orderId = destination?.orders?.firstOrNull()?.id
        if (code.isBlank()) {
            showToast(resources.getString(R.string.please_enter_validation_code))
            return
        }
        if (orderId == null) {
            showToast(resources.getString(R.string.order_id_not_found))
            return
        }

        // The loader is hidden at the start of the callback, for both success and failure.
        Loader.showLoading(
            this@validate,
            resources.getString(R.string.destination_validating_loader)
        )
        ValidateProximityCode.execute(this@validate,
                ValidateProximityCodeReq(orderId = orderId, code = code)) {
            Loader.hideLoading()
            if (it.type == ApiResultType.OK) {
                // Passes this fragment, its destination id and false; what happens next is up to
                // the callback's owner.
                ProximityWarningFragment.flag?.arrivalLockButton?.callback?.invoke(
                        this@ProximityValidationFragment, R.id.proximityValidationFragment,
                        false)
            } else {
                // Falls back to the generic network error text when the result carries no message.
                showToast(it.errorMessage ?: getString(R.string.network_error))
            }
        }
    }
}
