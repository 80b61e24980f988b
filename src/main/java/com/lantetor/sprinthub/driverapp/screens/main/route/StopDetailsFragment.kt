/*
 * Shows the details of the current stop, read from RouteFragment.destination: contact name,
 * address, phone numbers and a delivery note, each with a fallback string when missing. Call taps
 * open the dialer with the first phone number. Message taps run createSms, which sends a
 * NotifyContactReq (order id plus stored location) through NotifyContact and reports the result in
 * a toast. Cancel pops this screen off the navigation back stack.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.NotifyContact
import com.lantetor.sprinthub.driverapp.models.enum_.NotificationCodes
import com.lantetor.sprinthub.driverapp.models.request.NotifyContactReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class StopDetailsFragment : BaseFragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_stop_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once here, not from fragment arguments; if it is null, every field below shows its
        // fallback string.
        val destination = RouteFragment.destination
        // First order whose note is not empty
        val ent = destination?.orders?.find { it.note?.content  != "" }
        // An order whose note is null also passes the search above, because null differs from "",
        // so ent can be an order with no note text; the note field uses the first order with note
        // text instead. The stop's own non-empty note wins, then that order's note, then the
        // not-found string.
        val noteEnt = destination?.orders?.find { !it.note?.content.isNullOrEmpty() }
        val note = if(destination?.note != "" && destination?.note != null){
            destination?.note
        }else if(noteEnt != null){
            noteEnt.note?.content
        }else{
            getString(R.string.not_found)
        }

        // The comparison with true turns a null destination into false, so message taps then do
        // nothing.
        val hasDriverSms = destination?.hasNotification(NotificationCodes.DRIVERAPPSMS) == true

        requireView().findViewById<TextView>(R.id.detailsContactName).text = destination?.contact?.getTitle(requireContext(), getString(R.string.edition_hello_fresh))?: getString(R.string.unnamed)
        requireView().findViewById<TextView>(R.id.detailContactAddress).text = destination?.contact?.address?.getAllAddress(requireContext()) ?: getString(R.string.none)
        // Numbers are joined with commas, so ["111","222"] shows as "111,222"; an empty list shows
        // empty text rather than the "none" string.
        requireView().findViewById<TextView>(R.id.detailContactNumber).text = destination?.contact?.phoneNumbers?.joinToString(",") ?: getString(R.string.none)
        requireView().findViewById<TextView>(R.id.detailDeliverNote).text = note

        ViewUtils.company(
            requireContext(),
            requireView().findViewById<TextView>(R.id.detailCallIcon),
            requireView().findViewById<TextView>(R.id.detailCallText),
            requireView().findViewById<TextView>(R.id.detailMessageText),
            requireView().findViewById<TextView>(R.id.detailMessageIcon)
        )

        // Only the first phone number is dialed, even when several are shown.
        requireView().findViewById<TextView>(R.id.detailCallIcon).setOnClickListener { call(destination?.contact?.phoneNumbers?.firstOrNull()) }

        requireView().findViewById<TextView>(R.id.detailCallText).setOnClickListener { call(destination?.contact?.phoneNumbers?.firstOrNull()) }

        // The SMS is tied to ent's id, not noteEnt's, and the tap silently does nothing without
        // the DRIVERAPPSMS code.
        requireView().findViewById<TextView>(R.id.detailMessageText).setOnClickListener { if(hasDriverSms) createSms(ent?.id) }

        requireView().findViewById<TextView>(R.id.detailMessageIcon).setOnClickListener { if(hasDriverSms) createSms(ent?.id) }

        requireView().findViewById<Button>(R.id.detailsCancelBtn).setOnClickListener { findNavController().popBackStack() }
    }

    private fun call(number: String?){
        // ACTION_DIAL only opens the dialer with the number filled in; the driver still places the
        // call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        startActivity(intent)
    }

    private fun createSms(orderId: Int?){
        // Without an order id there is nothing to notify, so no request is sent.
        if(orderId == null) return
        val loc = loginPref.currentLocation
        // With no stored location nothing is sent and no message is shown; a missing latitude or
        // longitude is sent as 0.0.
        loc?.let {
            val req = NotifyContactReq(
                orderId,
                it.latitude ?: 0.0,
                it.longitude ?: 0.0
            )
            // The loader stays up until the callback, which hides it first on every result.
            Loader.showLoading(requireContext(), "Sending SMS")
            NotifyContact.execute(requireContext(), req) { result ->
                Loader.hideLoading()
                // The fragment may have been closed while the request ran; toasts and getString
                // need it attached, so the result is dropped.
                if (!isAdded) return@execute
                if (result.type == ApiResultType.OK) {
                    showToast("SMS successfully sent")
                } else {
                    // The server's message is preferred; the generic network error covers a
                    // missing one.
                    val message = result.errorMessage ?: getString(R.string.network_error)
                    showToast(message)
                    writeLog("BaseFragment", result.errorMessage ?: getString(R.string.network_error))
                }
            }
        }
    }
}
