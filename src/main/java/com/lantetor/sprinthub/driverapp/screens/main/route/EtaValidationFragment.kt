/*
 * Collects a validation code for the first order of the current route destination and sends it to
 * ValidateEtaErrorCode. The request also carries the order id and an arrival status id taken from
 * the profile's status list. setupView fills the button title and labels on each start. validate
 * checks the input, shows a loader and makes the call. On success it invokes the arrivalLockButton
 * callback in EtaWarningFragment.flag with this fragment and its navigation id; on failure it
 * shows the server's error or a network message.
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
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.ValidateEtaErrorCode
import com.lantetor.sprinthub.driverapp.models.enum_.OrderStatusType
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.request.ValidateEtaErrorCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton

class EtaValidationFragment : BaseFragment() {
    /**
     * Read once when the fragment object is created, so a later replacement of
     * RouteFragment.destination does not change this field.
     */
    private var destination: DestinationEnt? = RouteFragment.destination
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_eta_validation, container, false)

    /**
     * Running setupView on each start, not once, refreshes the title and labels whenever the
     * screen comes back to the foreground.
     */
    override fun onStart() {
        super.onStart()
        context?.let { ctx ->
            setupView(ctx)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.etaValidationCancel).setOnClickListener {
            findNavController().popBackStack()
        }
        val inp = view.findViewById<EditText>(R.id.etaValidationInp)
        // Pressing Enter in the field and tapping submit both go through validate.
        inp.enterHitListener {
            context?.let { ctx -> validate(ctx) }
        }
        view.findViewById<PrimaryColorButton>(R.id.etaValidationSubmit).setOnClickListener {
            context?.let { ctx -> validate(ctx) }
        }
    }

    private fun validate(ctx: Context) {
        val inp = requireView().findViewById<EditText>(R.id.etaValidationInp).text.toString()
        val orderId: Int? = destination?.orders?.firstOrNull()?.id
        // The blank-code check comes first, so when both the code and the order id are missing,
        // only the code prompt appears.
        if(inp.isBlank()) return showToast(ctx.getString(R.string.please_enter_validation_code))
        orderId ?: return showToast(ctx.getString(R.string.order_id_not_found))
        // The loader appears only after both checks pass, and the result callback hides it
        // whatever the outcome.
        Loader.showLoading(ctx, ctx.getString(R.string.destination_validating_loader))
        val profile = RouteFragment.profile
        val orderStatusList = profile?.orderStatusType?.items
        val orderStatus = RouteFragment.destination?.orders?.firstOrNull()?.status?.code
        // A status code found in forPickup selects the profile's ARRIVED_PICKUP status id; any
        // other code selects ARRIVED_DELIVERY. A missing profile, status list or match leaves the
        // id null.
        val actionId =
            if(forPickup.contains(orderStatus)) orderStatusList?.firstOrNull { st ->
               st.code ==  OrderStatusType.ARRIVED_PICKUP.data.code
            }?.id else
                orderStatusList?.firstOrNull { st ->
                    st.code ==  OrderStatusType.ARRIVED_DELIVERY.data.code
                }?.id
        // A null action id is sent as 0.
        ValidateEtaErrorCode.execute(ctx, ValidateEtaErrorCodeReq(inp, orderId, actionId ?: 0)) { result ->
            Loader.hideLoading();
            // On success, control passes to whatever callback flag.arrivalLockButton holds, with
            // false as the third argument. If flag or the callback is null, nothing follows once
            // the loader closes.
            if(result.type == ApiResultType.OK) EtaWarningFragment.flag?.arrivalLockButton?.callback?.invoke(
                this@EtaValidationFragment,
                R.id.etaValidationFragment,
                false
            )
            else showToast(result.errorMessage ?: ctx.getString(R.string.network_error))
        }
    }

    private fun setupView(ctx: Context) {
        EtaWarningFragment.flag?.arrivalLockButton?.title?.let { title ->
            requireView().findViewById<PrimaryColorButton>(R.id.etaValidationSubmit).setText(title)
        }
        val orderId: Int? = destination?.orders?.firstOrNull()?.id
        // Without an order id, the button title is still set above, but the subtitle and order
        // label keep their layout text.
        orderId ?: return showToast(ctx.getString(R.string.order_id_not_found))
        requireView().findViewById<TextView>(R.id.warningSubtitleTxt)?.setText(
            ctx.getString(R.string.eta_validate_message))
        requireView().findViewById<TextView>(R.id.etaValidationLabel).setText(
            ctx.getString(R.string.eta_validate_order_id).format("$orderId"))
    }
}
