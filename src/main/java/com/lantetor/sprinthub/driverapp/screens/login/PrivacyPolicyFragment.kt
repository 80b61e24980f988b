/*
 * Presents the privacy policy as a full dialog that can either be accepted or just closed.
 * Acceptance is written to appPref, which hides the accept button whenever the dialog is opened
 * again.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

/**
 * Shows the privacy policy; accepting it is stored in AppPreferences.acceptPrivacyPolicy.
 */
class PrivacyPolicyFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "PrivacyPolicyFragment"
        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built, for the app dialog
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar_Dialogs)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val accept = view.findViewById<Button>(R.id.privacyPolicyAcceptBtn)
        ViewUtils.company(view.context, accept)
        // Once the policy has been accepted, only the close button remains.
        accept.visibility = if (appPref.acceptPrivacyPolicy) View.GONE else View.VISIBLE
        accept.setOnClickListener {
            // The flag is stored before dismiss, so acceptance is kept however the dialog then
            // closes.
            appPref.acceptPrivacyPolicy = true
            dismiss()
        }
        view.findViewById<Button>(R.id.privacyPolicyCloseBtn).setOnClickListener { dismiss() }
    }
}
