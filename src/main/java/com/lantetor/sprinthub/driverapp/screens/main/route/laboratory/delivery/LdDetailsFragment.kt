/*
 * Collects the verifier name and an optional note on a laboratory delivery screen, then decides
 * where the driver goes next. The Next button, the note field's enter key and the POD button each
 * first run isVerified, which stores the verifier and note in the shared transactionView. In blind
 * count mode the flow also needs an image in galleryView before it allows the summary. onStart
 * runs setupTheme, which styles the Next button and shows or hides the incident panel from
 * RouteFragment's shared destination state.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class LdDetailsFragment : BaseFragment() {
    private val args: LdDetailsFragmentArgs by navArgs()
    /**
     * Derived from the shared profile: the BLIND_COUNT_LIMIT app setting is base64-decoded and
     * parsed as an Int with Gson. It stays null when there is no profile, no matching setting,
     * decoding yields null, or parsing throws.
     */
    private var blindCountLimit: Int? = RouteFragment.profile?.let { profile ->
        val encoded = profile.appSettings?.items
            ?.firstOrNull { it.attribute == AppSettings.BLIND_COUNT_LIMIT.value }?.value
        StringUtils.base64DecodeString(encoded)?.let {
            try {
                Gson().fromJson(it, Int::class.javaObjectType)
            } catch (e: Exception) { null }
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_ld_details, container, false)

    override fun onStart() {
        super.onStart()
        // setupTheme calls requireView, and the view exists by onStart. With no attached context,
        // nothing is themed.
        context?.let { setupTheme(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.ldDetailsDNextBtn).setOnClickListener {
            // Verification stores the verifier and note before any navigation. In blind count
            // mode, a missing gallery image opens a confirmation whose OK sends the driver to the
            // gallery with attachmentRequired true, instead of to the summary.
            if (isVerified()) {
                if (attachmentRequired()) {
                    if (galleryView.currentImage.value.isNullOrEmpty()) {
                        context?.let { ctx ->
                            Dialogs.showConfirmation(
                                ctx,
                                getString(R.string.blind_count_error),
                                getString(R.string.blind_count_error_add_attachment),
                                positiveButton = getString(R.string.ok).toUpperCase(),
                                listener = DialogInterface.OnClickListener { _, which ->
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        writeLog("LdQuantitiesFragment", "Clicked on OK Blind Count failed at verify screen with required attachment")
                                        args.isBlindCount
                                        findNavController().navigate(
                                            LdDetailsFragmentDirections.actionLdDetailsFragmentToGalleryFragment(
                                                isBlindCount = args.isBlindCount,
                                                attachmentRequired = attachmentRequired()
                                            )
                                        )
                                    }
                                }
                            )
                        }
                    } else {
                        findNavController().navigate(R.id.action_ldDetailsFragment_to_ldSummaryFragment)
                    }
                } else {
                    findNavController().navigate(R.id.action_ldDetailsFragment_to_ldSummaryFragment)
                }
            }
        }

        view.findViewById<Button>(R.id.ldDetailsPodBtn).setOnClickListener {
            if (isVerified()) {
                findNavController().navigate(
                    LdDetailsFragmentDirections.actionLdDetailsFragmentToGalleryFragment(
                        isBlindCount = args.isBlindCount,
                        attachmentRequired = attachmentRequired()
                    )
                )
            }
        }

        // Pressing enter in the note field runs the same checks as Next, but a missing image only
        // shows a toast rather than offering the gallery.
        view.findViewById<EditText>(R.id.ldDetailsInp).enterHitListener {
            if (isVerified()) {
                if (attachmentRequired()) {
                    if (galleryView.currentImage.value.isNullOrEmpty()) {
                        val msg = getString(R.string.add_attachment_to_proceed)
                        showToast(msg)
                    } else {
                        findNavController().navigate(R.id.action_ldDetailsFragment_to_ldSummaryFragment)
                    }
                } else {
                    findNavController().navigate(R.id.action_ldDetailsFragment_to_ldSummaryFragment)
                }
            }
        }

        view.findViewById<Button>(R.id.ldDetailsBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        view.findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            context?.let { ctx -> checkIncident(context = ctx, currentId = R.id.ldDetailsFragment) }
        }
    }

    /**
     * An attachment is required exactly when the screen was opened in blind count mode.
     */
    private fun attachmentRequired(): Boolean {
        return args.isBlindCount
    }

    /**
     * Returns false and shows a toast when the verifier field is blank or whitespace-only.
     * Otherwise it writes the verifier to transactionView, along with the note, or null when the
     * note field is empty. A whitespace-only note is kept as entered.
     */
    private fun isVerified(): Boolean {
        val verified = requireView().findViewById<EditText>(R.id.DoVerifiedInp).text.toString()
        if (verified.isBlank()) {
            val msg = getString(R.string.please_enter_verifier)
            showToast(msg)
        } else {
            transactionView.currentVerifiedBy.value = verified
            transactionView.currentNote.value = if (requireView().findViewById<EditText>(R.id.ldDetailsInp).text.toString().isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.ldDetailsInp).text.toString()
            } else null
        }
        return !verified.isBlank()
    }

    private fun setupTheme(context: Context) {
        ViewUtils.company(context, requireView().findViewById<Button>(R.id.ldDetailsDNextBtn))

        var order = RouteFragment.destination

        // When showIncident is false, the panel keeps its layout visibility. With no destination
        // or no orders, the loop does nothing and the panel is hidden.
        if (RouteFragment.showIncident) {
            // The incident view stays visible while any order has no incident sent yet
            order?.orders?.forEach {
                if (!it.incidentSent) {
                    requireView().findViewById<View>(R.id.ldDetailsIncidentView)?.visibility =  View.VISIBLE
                    // Leaves setupTheme at the first order whose incident is not yet sent, which
                    // skips the GONE below.
                    return
                }
            }
            requireView().findViewById<View>(R.id.ldDetailsIncidentView)?.visibility =  View.GONE
        }
    }
}
