/*
 * Collects an optional free-text note during a laboratory pickup and moves on to the summary
 * screen. The Next button and the Enter key on the notes input both run goToSummary, which saves
 * the note into the shared transactionView before navigating. The Back button pops the back stack.
 * Company styling and the incident banner are applied in onStart, once the view exists.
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
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences

class LpNotesFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lp_notes, container, false)
    }

    override fun onStart() {
        super.onStart()
        // setupTheme calls requireView, so it must run only after the view has been created, which
        // onStart guarantees.
        context?.let { setupTheme(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.lpNotesNextBtn).setOnClickListener {
            goToSummary()
        }
        requireView().findViewById<Button>(R.id.lpNotesBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }
        val inputNotes = requireView().findViewById<EditText>(R.id.lpNotesNotesInp)
        // Pressing Enter in the notes field takes the same path as the Next button, so the note is
        // stored the same way either way.
        enterHitListener(inputNotes){
            goToSummary()
        }

        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            // The fragment's own destination id is passed along with the context, and nothing
            // happens while the fragment has no context.
            context?.let { it1 -> checkIncident(it1, R.id.lpNotesFragment) }
        }
    }

    private fun goToSummary() {
        val inputNote = requireView().findViewById<EditText>(R.id.lpNotesNotesInp).text.toString()
        // Blank input is stored as null rather than an empty string: "   " becomes null, while "
        // ok " is kept untrimmed.
        transactionView.currentNote.value = inputNote.ifBlank {
            null
        }
        // The note is saved even without a context, but navigation runs only while one is
        // attached.
        context?.let {
            // When no company name is stored, the fixed fallback name is used, and the summary
            // screen receives it under the "tenant" key.
            val tenant = CompanyPreferences.getInstance(it).companyName ?: "Examplelab"
            findNavController().navigate(
                R.id.action_lpNotesFragment_to_lpSummaryFragment,
                bundleOf("tenant" to tenant)
            )
        }
    }

    private fun setupTheme(context: Context) {
        ViewUtils.company(context, requireView().findViewById<Button>(R.id.lpNotesNextBtn))
        val destination = RouteFragment.destination
        // When showIncident is false, the incident view keeps whatever visibility the layout gives
        // it.
        if (RouteFragment.showIncident) {
            // The incident view stays visible while any order has no incident sent yet
            if (destination?.orders?.any { !it.incidentSent } == true) {
                requireView().findViewById<View>(R.id.lpNotesIncidentView)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(R.id.lpNotesIncidentView)?.visibility = View.GONE
            }
        }
    }
}
