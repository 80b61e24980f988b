/*
 * Shows a free-text note screen. A non-blank note is stored in transactionView.currentNote, and
 * the screen then opens the gallery with an attachment and signature required. The Next button and
 * the enter key both run the same check. Back simply pops the stack. The theme is applied in
 * onStart, after the view exists.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class SdOtherNotesFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container attaches the view itself.
        return inflater.inflate(R.layout.fragment_sd_other_notes, container, false)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the button styling is applied again after the fragment
        // returns from the back stack.
        setUpTheme()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup back btn listener
        requireView().findViewById<Button>(R.id.SdOtherBackBtn).setOnClickListener {
            findNavController().popBackStack()
        }

        // setup next btn listener
        requireView().findViewById<Button>(R.id.SdOtherNextBtn).setOnClickListener {
            nextClicked()
        }

        // enter acts like the next button
        enterHitListener(requireView().findViewById<EditText>(R.id.SdOtherNotesInp)) { nextClicked() }
    }

    private fun nextClicked() {
        val notes = requireView().findViewById<EditText>(R.id.SdOtherNotesInp).text.toString()
        // isNotBlank rejects both "" and whitespace such as "   ". Only a real note is saved and
        // navigated past.
        if (notes.isNotBlank()) {
            // save notes
            transactionView.currentNote.value = notes
            // navigate
            findNavController().navigate(
                SdOtherNotesFragmentDirections.actionSdOtherNotesFragmentToGalleryFragment(
                    attachmentRequired = true,
                    hasSignature = true,
                    hasSelectFromDevice = true
                )
            )
        } else {
            // The user stays on this screen with their input kept.
            showToast(getString(R.string.please_enter_note))
        }
    }

    //utils
    private fun setUpTheme() {
        // activity is null when the fragment is detached; theming is then skipped.
        activity?.let {
            ViewUtils.company(
                it,
                requireView().findViewById<Button>(R.id.SdOtherNextBtn)
            )
        }
    }
}
