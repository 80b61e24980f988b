/*
 * Shows a pickup location screen where the driver marks the location open or closed. The choice is
 * recorded as a pickup extra in the shared transaction state, and the screen then moves on to the
 * details screen with a tenant name. The title, address, incident panel and clinic note all come
 * from RouteFragment.destination and are filled in at start. Incident reporting is handed to
 * checkIncident along with this screen's id.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.Extras
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences

class LpLocationFragment : BaseFragment() {
    /**
     * Type keys from the Extras enum; locationClicked matches entries in the extras list against
     * these strings.
     */
    companion object {
        val nlbExtra: String = Extras.NO_LOCKED_BOX.value
        val lbExtra: String = Extras.LOCKED_BOX.value
        val coExtra: String = Extras.CONTACT.value
        val loExtra: String = Extras.LOCATION_OPEN.value

        val ktExtra: String = Extras.KNOCK_AND_TAG.value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lp_location, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Theming reads views through requireView, so it runs at onStart once the view exists;
        // with no context it is skipped.
        context?.let { setupTheme(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons lead into locationClicked and differ only in the boolean passed in its
        // string form.
        requireView().findViewById<LinearLayout>(R.id.lpLocationOpenBtn).setOnClickListener {
            locationClicked(true.boolToString())
        }

        requireView().findViewById<LinearLayout>(R.id.lpLocationCloseBtn).setOnClickListener {
            locationClicked(false.boolToString())
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.let { it1 -> checkIncident(it1, R.id.lpLocationFragment) }
        }
    }

    /**
     * Copies the current extras, replaces any location-open entry with the new value or appends
     * one, and drops a knock-and-tag entry. For example, [location-open=old, knock-and-tag]
     * becomes [location-open=new]. If no list exists yet, the result is just the new entry.
     */
    private fun locationClicked(isOpen: String){
        val current = arrayListOf<PickupExtra>()
        val extra = PickupExtra(loExtra, isOpen)
        transactionView.currentExtra.value?.also {
            current.addAll(it)

            // indexOf finds the first equal element, which is the one firstOrNull just matched, so
            // only that slot is overwritten.
            current.firstOrNull { it.type == loExtra }?.let {
                current[current.indexOf(it)] =  extra
            } ?: run {
                current.add(extra)
            }

            current.firstOrNull { it.type == ktExtra }?.let {
                current.remove(it)
            }
        } ?: run {
            current.add(extra)
        }
        // Writes the merged copy back as a new value; the previous list itself is never modified.
        transactionView.currentExtra.value = current

        context?.let {
            // Falls back to a fixed name when preferences hold no company name, so the required
            // tenant argument is never null.
            val companyName = CompanyPreferences.getInstance(it).companyName?: "Antech"

            // Navigation happens only when a context is available, but the extras update above has
            // already been written either way.
            findNavController().navigate(
                R.id.action_lpLocationFragment_to_lpDetailsFragment,
                bundleOf("tenant" to companyName)
            )
        }
    }

    private fun setupTheme(context: Context){
        ViewUtils.company(
            context,
            requireView().findViewById<TextView>(R.id.lpLocationOpenIcn),
            requireView().findViewById<TextView>(R.id.lpLocationOpenTxt),
            requireView().findViewById<TextView>(R.id.lpLocationClosedIcn),
            requireView().findViewById<TextView>(R.id.lpLocationClosedTxt)
        )

        val destination = RouteFragment.destination
        val firstOrder = destination?.orders?.firstOrNull()

        val note = firstOrder?.note?.content

        requireView().findViewById<TextView>(R.id.targetTitleTxt).apply {
            text = destination?.contact?.getTitle(context, context.getString(R.string.edition_antech)) ?: context.getString(R.string.unnamed)
        }

        requireView().findViewById<TextView>(R.id.targetSubtitleTxt).apply {
            text = destination?.contact?.address?.getAllAddress(context) ?: context.getString(R.string.unnamed)
        }

        // The incident panel is toggled only when showIncident is set; otherwise it keeps its
        // inflated visibility.
        if (RouteFragment.showIncident) {
            // Incident reporting stays available while any order has no incident sent yet
            if (destination?.orders?.any { !it.incidentSent } == true) {
                requireView().findViewById<View>(R.id.lpLocationIncidentView)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.lpLocationIncidentView)?.visibility = View.GONE
            }
        }

        // The note comes from the first order and is shown only when it is non-blank and that
        // order allows clinic notes for the driver; there is no branch that hides the panel again.
        if (!note.isNullOrBlank() && destination?.orders?.firstOrNull()?.clinicNotesVisibleToDriver == true) {
            requireView().findViewById<View>(R.id.lpLocationInfoNoteView)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.infoTitleTxt)?.text = context.getString(R.string.clinic_note)
            requireView().findViewById<TextView>(R.id.infoSubtitleTxt)?.text = note
        }
    }
}
