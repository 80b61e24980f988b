/*
 * Shows the clinic note for the current route destination during a laboratory pickup and moves the
 * driver on to the location step. The destination is read from RouteFragment's shared companion
 * value when the fragment is created. onViewCreated wires the back, next and incident buttons.
 * onStart styles the next button, shows or hides the incident view and fills the scrollable note
 * text. Pressing next first marks every order's note as read on that shared destination and queues
 * one request with all order ids when any note was still unread; it then navigates in either case,
 * or shows a toast if there is no destination.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetClinicNoteRead
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.request.ClinicNoteOrder
import com.lantetor.sprinthub.driverapp.models.request.SetClinicNoteReadReq
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class LpClinicFragment: BaseFragment() {

    // Class Variables
    private var destination: DestinationEnt? = RouteFragment.destination

    //Base Methods
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        return inflater.inflate(R.layout.fragment_lp_clinic,container,false)
    }
    override fun onStart() {
        super.onStart()

        // Setup Theme
        this.context?.let {
            // Runs in onStart, which comes after onViewCreated, so requireView inside setupTheme
            // has a view; it runs again each time the fragment restarts.
            setupTheme(it)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back Btn
        this.requireView().findViewById<Button>(R.id.lpClinicBackBtn).setOnClickListener {
            this.findNavController().popBackStack()
        }

        // Next Btn
        this.requireView().findViewById<Button>(R.id.lpClinicNextBtn).setOnClickListener {
            this.context?.let {
                checkOrdersHasRead(it)
            }
        }

        // Incident Btn
        this.requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            this.context?.let {
                // Passes this screen's own navigation id together with the context.
                checkIncident(it, R.id.lpClinicFragment)
            }
        }
    }

    // Check Orders Has Read Note
    private fun checkOrdersHasRead(context: Context){
        // Everything inside this block runs only for a non-null destination; the elvis run block
        // below handles null.
        this.destination?.let { destination ->
            // Check if any order has not read its note yet
            if (destination.orders.any { !it.hasReadNote }) {

                // Set All Orders Has Read
                for (order in destination.orders) {
                    // The flags are set on the destination object before the request is queued, so
                    // the local read state changes whatever the request's outcome.
                    order.hasReadNote = true
                }
                // Stores the updated destination back into the shared companion value that other
                // route screens read.
                RouteFragment.destination = destination

                // Send request to set clinic notes
                val notesReq = SetClinicNoteReadReq(
                    destination.orders.map {
                        // Builds one entry per order, including orders already marked read; for
                        // example, three orders with one unread produce three ids.
                        ClinicNoteOrder(it.id)
                    }
                )
                // Reached only when at least one order was unread, so a destination whose notes
                // are all read sends no request.
                SetClinicNoteRead.enqueue(context, notesReq)

                // Navigate to next screen
                this.findNavController().navigate(R.id.action_lpClinicFragment_to_lpLocationFragment)
            }else{
                // Navigate to next screen
                this.findNavController().navigate(R.id.action_lpClinicFragment_to_lpLocationFragment)
            }

        } ?: run {
            val  msg = context.getString(R.string.destination_not_found)
            showToast(msg)
        }
    }

    // Theme
    private fun setupTheme(context: Context){

        // Set Company Theme
        ViewUtils.company(
            context,
            this.requireView().findViewById<Button>(R.id.lpClinicNextBtn)
        )

        // Show/Hide Incident Btn
        if (RouteFragment.showIncident) {
            // The comparison with == true makes a null destination or null orders count as no
            // pending incident, so the view is hidden; when showIncident is false, visibility is
            // left as the layout set it.
            if ( this.destination?.orders?.any { it.incidentSent == false } == true ){
                this.requireView().findViewById<View>(R.id.lpClinicIncidentView)?.visibility = View.VISIBLE
            }else{
                this.requireView().findViewById<View>(R.id.lpClinicIncidentView)?.visibility = View.GONE
            }
        }

        // Set and Config ClinicNoteTxt
        this.requireView().findViewById<TextView>(R.id.lpClinicNoteTxt)?.apply {
            // Falls back to the not_found string when either the destination or its note is null.
            text = this@LpClinicFragment.destination?.note ?: context.getString(R.string.not_found)

            // Add Scroll
            movementMethod = ScrollingMovementMethod()
        }

    }
}
