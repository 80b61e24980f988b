/*
 * Lets the driver report one incident against every order of the current route destination, either
 * sending it after a confirmation dialog or first moving to a gallery screen. Each onStart fills
 * the header and the incident-type spinner. The buttons call clear or submit. submit checks the
 * inputs and builds one request per order into the companion list orderIncident. It then either
 * navigates to the gallery or confirms and calls incidentProcess, which enqueues the requests and,
 * once done, clears the shared lists, marks the orders as sent and pops back. Because the
 * companion lists outlive the fragment, a draft built before going to the gallery is put back into
 * the form by setList.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.navigation.fragment.findNavController

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order_incidents.CreateDriverOrderIncident
import com.lantetor.sprinthub.driverapp.models.enum_.GalleryActions
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.IncidentTypeEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateDriverOrderIncidentReq
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ListIncidentAdapter

class OrderIncidentFragment:BaseFragment() {

    private lateinit var list: ListIncidentAdapter
    /**
     * Read once when the fragment is constructed from RouteFragment.destination; later changes to
     * that field are not seen here.
     */
    private val destination: DestinationEnt? = RouteFragment.destination

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_incident, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back from the gallery rebuilds the spinner and refills
        // the form from any pending draft.
        context?.let {
            setupTheme(it)
            setList(it)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.incidentOrderClear).setOnClickListener { context?.run { clear(this) } }
        requireView().findViewById<Button>(R.id.incidentOrderSubmit).setOnClickListener { context?.run { submit(this , false) } }
        // The attachment button runs the same validation as submit, then takes the gallery branch.
        requireView().findViewById<Button>(R.id.incidentOrderAttachment).setOnClickListener { context?.run { submit(this , true) } }

    }

    private fun clear(context: Context) {
        // Position 0 holds the placeholder only when its sortOrder of -1 sorts first in setList.
        requireView().findViewById<Spinner?>(R.id.incidentOrderType)?.setSelection(0 , true)
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.run { hideKeyboard(this) }
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.clearFocus()
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.setText(context.getString(R.string.empty_str))
    }

    private fun submit(context: Context, attachment: Boolean) {
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.run { hideKeyboard(this) }
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.clearFocus()

        // Checks run in this order: spinner item type, location, orders, placeholder id, blank
        // text. The first failure shows a toast and returns without storing anything.
        val currentTime = DateUtils.currentUtc(context)
        val content = requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.text.toString()
        val incidentType = (requireView().findViewById<Spinner>(R.id.incidentOrderType).selectedItem as? IncidentTypeEnt) ?: run {
            showToast(context.getString(R.string.incident_type_not_found))
            return
        }

        val currentLocation = loginPref.currentLocation ?: run {
            showToast(context.getString(R.string.current_location_not_found))
            return
        }

        // For example, a destination with orders 11 and 12 yields two requests that share the same
        // content, location, time and type id.
        val orderIds = destination?.orders?.map { it.id } ?: emptyList()
        if (orderIds.isEmpty()) {
            showToast(context.getString(R.string.order_not_found))
            return
        }

        if (incidentType.id == -1) {
            showToast(context.getString(R.string.please_select_incident_type_to_proceed))
            return
        }

        if (content.isBlank()) {
            showToast(context.getString(R.string.please_enter_incident_details_to_proceed))
            return
        }

        val driverOrderIncidentList = arrayListOf<CreateDriverOrderIncidentReq>()
        orderIds.forEach {
            val driverOrderIncident = CreateDriverOrderIncidentReq(
                emptyList(),
                content,
                currentLocation,
                currentTime,
                incidentType.id,
                it
            )
            driverOrderIncidentList.add(driverOrderIncident)
        }

        // A fresh copy replaces the shared list on each submit, so both the gallery path and
        // incidentProcess read the latest draft.
        orderIncident = ArrayList(driverOrderIncidentList)
        if (attachment) {
            // Navigation happens only while this fragment is the current destination.
            if (isActive(R.id.orderIncidentFragment)) {
                findNavController().navigate(OrderIncidentFragmentDirections.actionOrderIncidentFragmentToGalleryFragment(action = GalleryActions.ORDER_INCIDENT.value))
            }
        } else {
            Dialogs.showConfirmation(
                context ,
                getString(R.string.info) ,
                getString(R.string.submit_incident_report) ,
                false ,
                getString(R.string.submit) ,
                getString(R.string.cancel) ,
                null , true ,
            ) { _ , which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Uses the fragment's context at click time. If the fragment has been detached
                    // by then, nothing is sent.
                    this.context?.run { incidentProcess(this) }
                }
            }
        }
    }

    private fun incidentProcess(context: Context) {
        Loader.showLoading(context, context.getString(R.string.sending_order_incident))
        CreateDriverOrderIncident.enqueue(context , orderIncident) {
            // The loader is hidden before the active check, so it closes even when the user has
            // left this screen.
            Loader.hideLoading()
            // If the screen is no longer active, orderIncident and incidentTypes keep their
            // contents.
            if (isActive(R.id.orderIncidentFragment)) {
                orderIncident.clear()
                incidentTypes.clear()
                // Marks the orders through the live RouteFragment.destination, not the field
                // captured at construction.
                RouteFragment.destination?.orders?.forEach {
                    it.incidentSent = true
                }
                showToast(context.getString(R.string.sending_order_incident))
                findNavController().popBackStack()
            }
        }
    }

    private fun setList(context: Context) {
        // Placeholder entry (id -1) that shows the hint in the spinner
        if (incidentTypes.firstOrNull { it.id == -1 } == null) {
            incidentTypes.add(IncidentTypeEnt(context.getString(R.string.empty_str) , -1 , context.getString(R.string.incident_type_hint) , -1))
        }

        if (incidentTypes.size > 1) {
            // sortBy is stable, so entries with equal sortOrder keep their insertion order.
            incidentTypes.sortBy { it.sortOrder }
        }

        list = ListIncidentAdapter(context, R.layout.list_item_incident , R.id.childIncidentTitle, incidentTypes)
        requireView().findViewById<Spinner?>(R.id.incidentOrderType)?.adapter = list

        // The text is reset first, so the field stays empty unless a matching pending draft is
        // found below.
        requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.setText(context.getString(R.string.empty_str))

        // Only the first pending request is read, since submit gives every request the same type
        // and content.
        orderIncident.firstOrNull()?.let { order->
            val incidentPosition = incidentTypes.indexOfFirst { it.id == order.incidentTypeId}
            if ((incidentPosition >= 0) && (incidentTypes.lastIndex >= incidentPosition)) {
                requireView().findViewById<EditText?>(R.id.incidentOrderContent)?.setText(order.content)
                requireView().findViewById<Spinner?>(R.id.incidentOrderType)?.setSelection(incidentPosition)
            }
        }
    }

    private fun setupTheme(context: Context) {
        ViewUtils.company(context, requireView().findViewById<Button>(R.id.incidentOrderSubmit))

        // Both header lines fall back to the unnamed string when the destination or its contact is
        // null.
        requireView().findViewById<TextView?>(R.id.incidentOrderTitle)?.text = destination?.contact?.getTitle(context, context.getString(R.string.edition_antech)) ?: context.getString(R.string.unnamed)
        requireView().findViewById<TextView?>(R.id.incidentOrderSubtitle)?.text = destination?.contact?.address?.getAllAddress(context) ?: context.getString(R.string.unnamed)
    }

    companion object {
        /**
         * Companion lists are shared by all instances and survive navigation to the gallery and
         * back; incidentProcess empties them after a send.
         */
        var orderIncident = arrayListOf<CreateDriverOrderIncidentReq>()
        var incidentTypes = arrayListOf<IncidentTypeEnt>()
    }
}
