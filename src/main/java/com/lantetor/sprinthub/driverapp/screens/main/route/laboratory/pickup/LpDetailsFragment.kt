/*
 * Runs one step of the laboratory pickup flow: the driver sets the knock-and-tag and lock box
 * checks and a contact name, and these are written as PickupExtra entries into the shared
 * transactionView.currentExtra list. onViewCreated wires the buttons and reads profile settings
 * that can hide either check row. onStart comes after it in the Android lifecycle; it fills the
 * header and rebuilds the rows from extras already in the list, including whether a contact name
 * is required. Next goes on to the quantity screen, while No item sets the no-item flag and opens
 * the photo or gallery screen with an attachment required.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences

@Suppress("HasPlatformType", "PrivatePropertyName", "PropertyAccessorOuterClass", "DEPRECATION", "DEPRECATED_IDENTITY_EQUALS")
class LpDetailsFragment : BaseFragment()
{
    /**
     * Both flags start false, so the rows stay shown and their extras are kept unless the loaded
     * profile turns them on.
     */
    var skipKnockAndTag : Boolean = false
    var skipLockBox : Boolean = false

    /**
     * Starts true, so a contact name is demanded unless setUpExtras finds a location extra whose
     * value is not the true string.
     */
    private var nameRequired: Boolean = true
    /**
     * Null means no contact; the dialog sets it back to null when it returns an empty value.
     */
    private var contactName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_lp_details, container, false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible, so these re-read the saved extras
        // and replace any toggles that saveExtra has not stored.
        context?.let { setupTheme(it) }
        context?.let{ setUpExtras(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With a null profile nothing here runs: both skip flags stay false and the row visibility
        // is left as the layout sets it.
        GetProfile.local(requireContext())  { profile ->
            if (profile != null)
            {
                // Profile app settings hold base64 encoded JSON booleans
                skipKnockAndTag = StringUtils.base64DecodeString(profile.appSettings?.items?.firstOrNull{ it.attribute == AppSettings.SKIP_KNOCK_AND_TAG.value}?.value)?.let {
                    try {
                        Gson().fromJson(it, Boolean::class.java)
                    } catch (ex: Exception) {
                        null
                    }
                } == true
                skipLockBox = StringUtils.base64DecodeString(profile.appSettings?.items?.firstOrNull{ it.attribute == AppSettings.SKIP_LOCK_BOX.value}?.value)?.let {
                    try {
                        Gson().fromJson(it, Boolean::class.java)
                    } catch (ex: Exception) {
                        null
                    }
                } == true

                // A skipped row is hidden, so its checkbox cannot be toggled.
                if (skipKnockAndTag) requireView().findViewById<RelativeLayout>(R.id.lpDetailsKtView).visibility = View.GONE else requireView().findViewById<RelativeLayout>(R.id.lpDetailsKtView).visibility = View.VISIBLE
                if (skipLockBox) requireView().findViewById<RelativeLayout>(R.id.lpDetailsLbView).visibility = View.GONE else requireView().findViewById<RelativeLayout>(R.id.lpDetailsLbView).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<Button>(R.id.lpDetailsBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }
        // Both buttons check the contact-name rule first; they differ only in the isNext argument
        // given to saveExtra.
        requireView().findViewById<Button>(R.id.lpDetailsDNextBtn).setOnClickListener {
            if (verifiedBy() != null) {
                saveExtra()
            }
        }
        requireView().findViewById<Button>(R.id.lpDetailsNoItemBtn).setOnClickListener {
            if (verifiedBy() != null) {
                saveExtra(false)
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.lpDetailsContactView).setOnClickListener {
            context?.let{ showDialog(it) }
        }
        requireView().findViewById<RelativeLayout>(R.id.lpDetailsKtView).setOnClickListener {
            // The label text is both the icon and the state; getValue later reads the state back
            // by comparing this text.
            checkBoxClicked(requireView().findViewById<TextView>(R.id.lpSummaryKt))
        }
        requireView().findViewById<RelativeLayout>(R.id.lpDetailsLbView).setOnClickListener {
            checkBoxClicked(requireView().findViewById<TextView>(R.id.lpSummaryLb))
        }
        requireView().findViewById<TextView>(R.id.orderIncidentBtn).setOnClickListener {
            // Passes this screen's destination id to checkIncident from BaseFragment.
            context?.let{ checkIncident(it, R.id.lpDetailsFragment) }
        }
    }

    // Returns null (after showing a toast) when a contact name is required but missing
    private fun verifiedBy() : String?
    {
        // Callers only test for null, so the empty string returned on success is never used as a
        // value.
        return if(nameRequired)
        {
            if (contactName != null) {
                getString(R.string.empty_str)
            } else {
                showToast(getString(R.string.contact_name_required))
                null
            }
        }
        else
        {
            getString(R.string.empty_str)
        }
    }
    /**
     * Inserts or replaces one extra per type in the shared list, stores the no-item flag, then
     * navigates. If the list is null, nothing is saved and only a toast is shown.
     */
    private fun saveExtra(isNext: Boolean = true) {
        // getValue turns each checkbox label into the str_true or str_false string, which
        // setUpExtras compares against on the way back in.
        val extra = PickupExtra(LpLocationFragment.ktExtra, requireView().findViewById<TextView>(R.id.lpSummaryKt).getValue())
        val extra1 = PickupExtra(LpLocationFragment.lbExtra, requireView().findViewById<TextView>(R.id.lpSummaryLb).getValue())
        // On a String, getValue falls through to toString, so the contact extra holds the name
        // itself.
        val extra2: PickupExtra? = contactName?.let { PickupExtra(LpLocationFragment.coExtra, it.getValue()) }

        val extrasArray  = transactionView.currentExtra.value
        if (extrasArray != null) {
            val ktr = extrasArray.find { it.type == LpLocationFragment.ktExtra }
            // Replacing by index keeps the entry's position in the list; with duplicate types,
            // only the first match is replaced.
            if (ktr != null) extrasArray[extrasArray.indexOf(ktr)] = extra else extrasArray.add(extra)

            val lb = extrasArray.find { it.type == LpLocationFragment.lbExtra }
            if (lb != null) extrasArray[extrasArray.indexOf(lb)] = extra1 else extrasArray.add(extra1)

            // An existing contact extra is replaced, or removed if the name was cleared; when none
            // exists, one is added only if a name is set.
            val co = extrasArray.find { it.type == LpLocationFragment.coExtra }
            if (co != null) {
                if (extra2 != null) {
                    extrasArray[extrasArray.indexOf(co)] = extra2
                } else {
                    extrasArray.remove(co)
                }
            } else {
                if (extra2 != null) {
                    extrasArray.add(extra2)
                }
            }

            // Drop knock-and-tag and lock box extras when the profile settings skip them
            if (skipKnockAndTag) {
                // This runs after the upsert above, so when a setting skips a row, the list never
                // ends up with an extra of that type, even one from an earlier visit.
                val item = extrasArray.find { it.type == LpLocationFragment.ktExtra }
                item?.let { extrasArray.remove(it) }
            }
            if (skipLockBox) {
                val item = extrasArray.find { it.type == LpLocationFragment.lbExtra }
                item?.let { extrasArray.remove(it) }
            }

            // The list was edited in place; it is assigned back here to the shared holder.
            transactionView.currentExtra.value = extrasArray
            // No item stores true here and Next stores false.
            transactionView.currentNoItem.value = !isNext

            if (isNext) {
                context?.let {
                    // When companyName is null, the tenant argument is "Antech". The elvis toast
                    // runs only if context is null.
                    findNavController().navigate(R.id.action_lpDetailsFragment_to_lpQuantityFragment, bundleOf("tenant" to (CompanyPreferences.getInstance(it).companyName ?: "Antech")))
                } ?: showToast(getString(R.string.location_details_not_found))
            } else {
                attachmentRequired()
            }
        } else {
            showToast(getString(R.string.location_details_not_found))
        }
    }
    private fun Any.getValue() : String
    {
        // A TextView gives str_true only when its text equals the checked icon exactly; any other
        // value is rendered with toString.
        return when (this)
        {
            is TextView -> getString(if (this.text == getString(R.string.fa_check_circle_o)) R.string.str_true else R.string.str_false)
            else -> toString()
        }
    }
    private fun attachmentRequired()
    {
        // When no image has been captured yet (null or empty), the photo screen opens. Otherwise
        // the gallery opens. Both routes require an attachment.
        galleryView.currentImage.value.let { if (it.isNullOrEmpty()) {
            // Both destinations get attachmentRequired = true, so the no-item path cannot finish
            // without an image.
            findNavController().navigate(LpDetailsFragmentDirections.actionLpDetailsFragmentToPhotoFragment(attachmentRequired = true))
        } else {
            findNavController().navigate(LpDetailsFragmentDirections.actionLpDetailsFragmentToGalleryFragment(attachmentRequired = true))
        }}
    }

    //
    // Contact name
    //
    private fun showDialog(context: Context) {
        // The delete button is offered only when a contact name exists. The default of the input
        // field is the current name.
        Dialogs.inputConfirmation(
            context,
            context.getString(R.string.contact),
            context.getString(R.string.enter_contact_name),
            null,
            contactName,
            false,
            context.getString(R.string.submit),
            context.getString(R.string.cancel),
            if (contactName != null) context.getString(R.string.delete) else null
        ) {
            it.let { value ->
                getContext()?.let {
                    // A non-empty value becomes the contact in black text; an empty one clears it
                    // and restores the grey placeholder.
                    if (value.isNotEmpty()) {
                        contactName = value
                        requireView().findViewById<TextView>(R.id.lpSummaryContact).setTextColor(it.resources.getColor(R.color.sd_black))
                        requireView().findViewById<TextView>(R.id.lpSummaryContact).text = value
                    }
                    else
                    {
                        contactName = null
                        requireView().findViewById<TextView>(R.id.lpSummaryContact).setTextColor(it.resources.getColor(R.color.sd_darker_grey))
                        requireView().findViewById<TextView>(R.id.lpSummaryContact).text = it.getString(R.string.contact_name)
                    }
                }
            }
        }
    }

    private fun checkBoxClicked(it: TextView) {
        // Any text other than the checked icon, including unexpected text, toggles to checked.
        it.text = if (it.text == getString(R.string.fa_check_circle_o)) {
            getString(R.string.fa_circle_o)
        } else {
            getString(R.string.fa_check_circle_o)
        }
    }

    // Restores the summary views from the extras already collected
    private fun setUpExtras(context: Context) {
        // When the list is null nothing is restored, the contact row keeps its layout visibility,
        // and nameRequired keeps its current value.
        transactionView.currentExtra.value?.let { list ->
            requireView().findViewById<RelativeLayout>(R.id.lpDetailsContactView).visibility = View.VISIBLE
            // If no location extra exists, nameRequired keeps its previous value, true by default.
            list.find { it.type == LpLocationFragment.loExtra }?.let {
                if (it.value == context.getString(R.string.str_true)) {
                    nameRequired = true
                    requireView().findViewById<TextView>(R.id.lpSummaryContactLabel).text = context.getString(R.string.contact_required)
                } else {
                    nameRequired = false
                    requireView().findViewById<TextView>(R.id.lpSummaryContactLabel).text = context.getString(R.string.contact)
                }
            }

            requireView().findViewById<TextView>(R.id.lpSummaryKt).text =
                list.find { it.type == LpLocationFragment.ktExtra }?.let {
                if (it.value == context.getString(R.string.str_true)) context.getString(R.string.fa_check_circle_o) else context.getString(R.string.fa_circle_o)
            } ?: context.getString(R.string.fa_circle_o)
            list.find { it.type == LpLocationFragment.lbExtra }?.let {
                requireView().findViewById<TextView>(R.id.lpSummaryLb).text = if (it.value == context.getString(R.string.str_true)) context.getString(R.string.fa_check_circle_o) else context.getString(R.string.fa_circle_o)
            }
            list.find { it.type == LpLocationFragment.coExtra }?.let {
                requireView().findViewById<TextView>(R.id.lpSummaryContact).setTextColor(context.resources.getColor(R.color.sd_black))
                contactName = it.value
                requireView().findViewById<TextView>(R.id.lpSummaryContact).text = contactName
            } ?: run {
                requireView().findViewById<TextView>(R.id.lpSummaryContact).setTextColor(context.resources.getColor(R.color.sd_darker_grey))
                requireView().findViewById<TextView>(R.id.lpSummaryContact).text = context.getString(R.string.contact_name)
            }
        }
    }

    private fun setupTheme(context: Context)
    {
        // Styles the Next button through ViewUtils.company; the header text comes from
        // RouteFragment.destination.
        ViewUtils.company(
            context,
            requireView().findViewById<Button>(R.id.lpDetailsDNextBtn)
        )

        val destination = RouteFragment.destination
        // Only the first order's note is shown; with no destination or no orders, the note is null
        // and its view is left alone.
        val order       = destination?.orders?.firstOrNull()
        val orderNote   = order?.note?.content

        requireView().findViewById<TextView?>(R.id.targetTitleTxt)?.text = destination?.contact?.getTitle(context, context.getString(R.string.edition_antech)) ?: context.getString(R.string.unnamed)
        requireView().findViewById<TextView?>(R.id.targetSubtitleTxt)?.text = destination?.contact?.address?.getAllAddress(context) ?: context.getString(R.string.unnamed)

        if (RouteFragment.showIncident) {
            // When showIncident is set, the incident row is shown if any order at the destination
            // has not yet sent an incident.
            requireView().findViewById<View?>(R.id.lpDetailsIncidentView)?.visibility = if (destination?.orders?.any { !it.incidentSent } == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        //
        //  Order note
        //
        if (orderNote != null && orderNote.isNotBlank())
        {
            // The note view is only ever made visible here; a blank or missing note leaves it as
            // the layout defines it.
            requireView().findViewById<View?>(R.id.lpDetailsInfoNoteView)?.visibility = View.VISIBLE
            requireView().findViewById<TextView?>(R.id.infoTitleTxt)?.text = context.getString(R.string.clinic_note)
            requireView().findViewById<TextView?>(R.id.infoSubtitleTxt)?.text = orderNote
        }
    }
}
