/*
 * Asks the driver for a hand-off code, validates it through the API for the destination's first
 * order, and on success opens the hand-off details screen. onStart runs setupTheme, which reads
 * the static RouteFragment route and destination to brand the Next button, show or hide the
 * incident panel, fill the hint and record routeId. verifyManagerAndCode depends on that routeId,
 * and both the Next button and the keyboard enter action call it.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.ValidateHandOffCode
import com.lantetor.sprinthub.driverapp.models.request.ValidateHandOffCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class LpHandOffVerifyFragment : BaseFragment() {

    /**
     * Set only in setupTheme when RouteFragment.route exists; it gates validation but is not sent
     * in the request.
     */
    private var routeId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_lp_handoff_verify, container, false)
    }

    override fun onStart() {
        super.onStart()

        context?.let { setupTheme(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.lpHandOffVerifyCancelBtn).setOnClickListener { findNavController().popBackStack() }

        requireView().findViewById<Button>(R.id.lpHandOffVerifyNextBtn).setOnClickListener { context?.let { verifyManagerAndCode(it) } }

        // Keyboard enter action
        enterHitListener(requireView().findViewById(R.id.lpHandOffVerifyOverrideCode)) { this.context?.let { verifyManagerAndCode(it) } }

        // Check for any missing items to report
        requireView().findViewById<TextView>(R.id.orderIncidentBtn).apply {
            setOnClickListener{ this@LpHandOffVerifyFragment.context?.let { checkIncident(it, R.id.lpHandOffVerifyFragment) } }
        }


    }



    private fun verifyManagerAndCode(context: Context) {

        // The checks run in order, and each shows its own toast and stops: missing route, blank
        // code (whitespace only counts as blank), then missing order.
        if (routeId == null) {
            showToast(context.getString(R.string.route_id_not_found))
            return
        }

        val code = requireView().findViewById<EditText>(R.id.lpHandOffVerifyOverrideCode).text.toString()
        if (code.isBlank()) {
            showToast(context.getString(R.string.please_enter_validation_code))
            return
        }



        // Get destination
        val orderId = RouteFragment.destination?.orders?.firstOrNull()?.id ?: run {
            showToast(context.getString(R.string.order_id_not_found))
            return
        }



        // The callback hides the loader first, on both success and failure.
        Loader.showLoading(context, "Validating Handoff Code")
        ValidateHandOffCode.execute(context, ValidateHandOffCodeReq(orderId, code)) { result ->
            Loader.hideLoading()

            if (result.type == ApiResultType.OK) {

                // A late response navigates only while isActive reports this screen as current, so
                // a driver who has already left is not moved.
                if (isActive(R.id.lpHandOffVerifyFragment)) {
                    findNavController().navigate(R.id.lpHandOffDetailsFragment, bundleOf("fromScan" to true))
                }

            } else {
                // Falls back to the generic network error text when the API gives no message.
                showToast(result.errorMessage ?: context.getString(R.string.network_error))
            }
        }

    }

    private fun setupTheme(context: Context) {

        // Setup UI
        ViewUtils.company(context, requireView().findViewById<Button>(R.id.lpHandOffVerifyNextBtn))

        val destination = RouteFragment.destination

        // Add to Display Incident Button
        if (RouteFragment.showIncident) {
            // True when at least one order has no incident sent; a null destination or order list
            // gives false and hides the panel. With showIncident off, the panel keeps its layout
            // visibility.
            val hasUnreportedOrders = destination?.orders?.any { !it.incidentSent } == true

            when (hasUnreportedOrders) {
                true -> requireView().findViewById<View?>(R.id.lpHandOffVerifyIncidentView)?.visibility = View.VISIBLE
                else -> requireView().findViewById<View>(R.id.lpHandOffVerifyIncidentView)?.visibility = View.GONE
            }
        }



        // Without a route, routeId stays null, so every validation attempt stops at the route
        // check.
        RouteFragment.route?.let { route ->
            routeId = route.id

            val lineHaulCode = destination?.orders?.firstOrNull()?.lineHaulParentRouteCode

            requireView().findViewById<TextView>(R.id.lpHandOffPackageIdText)?.let {
                val hint = context.getString(R.string.delivery_verify_hint)
                // The hint string is a format pattern filled with the first order's line-haul
                // parent route code, or Unnamed when it is null.
                it.text = String.format(hint, lineHaulCode ?: "Unnamed")
            }

            debuggingPref?.apply {
                // When the debug preference shows the blind count, its code is typed into the
                // field ahead of time.
                if (showBlindCount) {
                    blindCountCode?.let { requireView().findViewById<EditText>(R.id.lpHandOffVerifyOverrideCode).setText(it) }
                }
            }
        }
    }



}
