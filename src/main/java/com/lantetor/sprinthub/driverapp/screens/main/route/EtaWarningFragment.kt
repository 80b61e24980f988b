/*
 * Shows an arrival warning whose message, proceed-button title and proceed action all come from
 * the ArrivalWarningFlag held in the companion. This screen only reads flag, so it has to be
 * assigned before navigating here for these to take effect. setupView runs in onViewCreated to
 * fill the texts. The proceed button invokes flag.nextButton's callback with this fragment and its
 * navigation id.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton

class EtaWarningFragment : BaseFragment() {
    companion object {
        /**
         * A static slot that outlives any single fragment instance; EtaValidationFragment also
         * reads its arrivalLockButton.
         */
        var flag: ArrivalWarningFlag? = null
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_eta_warning, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { ctx ->
            setupView(ctx)
        }
        view.findViewById<Button>(R.id.etaWarningCancel).setOnClickListener {
            findNavController().popBackStack()
        }
        view.findViewById<PrimaryColorButton>(R.id.etaWarningProceed).setOnClickListener {
            // When flag, nextButton or its callback is null, the proceed button does nothing.
            flag?.nextButton?.callback?.invoke(this, R.id.etaWarningFragment, false)
        }
    }
    private fun setupView(ctx: Context) {
        // The title goes to the etaWarningProceed button wired above.
        flag?.nextButton?.title?.let { title ->
            requireView().findViewById<PrimaryColorButton>(R.id.etaWarningProceed).setText(title)
        }
        // Without a destination, a toast appears and the subtitle keeps its layout text, though
        // the button title is already set. A null flag message shows the loading string instead.
        RouteFragment.destination ?: return  showToast(ctx.getString(R.string.destination_details_not_found))
        requireView().findViewById<TextView>(R.id.warningSubtitleTxt)?.setText(
            flag?.message ?: ctx.getString(R.string.loading))
    }
}
