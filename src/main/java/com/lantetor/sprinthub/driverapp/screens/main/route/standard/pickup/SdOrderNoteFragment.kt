/*
 * The screen shows the pickup note for the destination stored in RouteFragment and lets the driver
 * go back, go on to a scanner screen, or report an incident. The destination is read once, when
 * the fragment is created. setupTheme runs in onStart, after the view exists: it styles the next
 * button through ViewUtils.company, shows or hides the incident view, and fills the scrollable
 * note text. The next button goes to spScannerFragment when the first order's status code is in
 * forPickup, and to sdScannerFragment otherwise.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.pickup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import android.content.Context

/**
 * Displays order note at pickup
 */
class SdOrderNoteFragment : BaseFragment() {

    /**
     * This value is copied when the fragment is built, so a later change to
     * RouteFragment.destination is not seen here.
     */
    private var destination: DestinationEnt? = RouteFragment.destination

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sd_order_note, container, false)
    }

    override fun onStart() {
        super.onStart()
        context?.let { setupTheme(it) }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.sdOrderNoteBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<Button>(R.id.sdOrderNoteNextBtn).setOnClickListener {
            // This navigates by destination id, not through a generated action.
            findNavController().navigate(if (destination?.orders?.firstOrNull()?.status?.code in forPickup) R.id.spScannerFragment else R.id.sdScannerFragment)
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.let { checkIncident(it, R.id.sdOrderNoteFragment) }
        }
    }

    private fun setupTheme(context: Context) {
        ViewUtils.company(
            context,
            requireView().findViewById<Button>(R.id.sdOrderNoteNextBtn)
        )

        // When showIncident is false, the incident view keeps the visibility set in its layout.
        if (RouteFragment.showIncident) {
            // The view shows only if at least one order still has incidentSent false. For example,
            // two orders that were both sent give GONE, and one unsent order gives VISIBLE.
            if (destination?.orders?.isNotEmpty() == true && destination?.orders?.filter { !it.incidentSent }
                    ?.isNotEmpty() == true) {
                requireView().findViewById<View>(R.id.lpClinicIncidentView)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.lpClinicIncidentView)?.visibility = View.GONE
            }
        }

        // An order matches only if its note content is neither null nor empty.
        val orderNote = (destination?.orders?.firstOrNull { orderEnt ->
            !orderEnt.note?.content.isNullOrEmpty()
        })

        // The destination note wins unless it is null or "". Otherwise the first order with note
        // content is used, and if there is none, not_found is shown. For example, a note of ""
        // with orders whose notes are [null, "Ring bell"] gives "Ring bell".
        val note = destination?.note?.takeUnless { it == "" }
            ?: if (orderNote != null) orderNote.note?.content else context.getString(R.string.not_found)

        requireView().findViewById<TextView>(R.id.sdOrderNoteNoteTxt)?.text = note
        // A long note scrolls inside the TextView instead of stretching the layout.
        requireView().findViewById<TextView>(R.id.sdOrderNoteNoteTxt)?.movementMethod =
            ScrollingMovementMethod()
    }
}
