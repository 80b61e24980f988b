/*
 * Shows a full-screen, non-cancelable loading overlay with an optional message and manages it
 * through the companion. show adds a new instance under TAG only when none is present, and hide
 * dismisses the given instance only while some fragment with TAG exists. Adding and dismissing
 * both allow state loss, so they can run after the activity has saved its state. When the dialog
 * is dismissed, onDismiss runs onDismissListener, which callers set before hiding.
 */
package com.lantetor.sprinthub.driverapp.screens.base

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import android.content.DialogInterface

class BaseLoaderFragment: DialogFragment() {

    //*********************************************************************
    //      callback
    //*********************************************************************
    var onDismissListener: (()-> Unit)? = null

    //*********************************************************************
    //      companion
    //*********************************************************************
    companion object {
        const val TAG = "LoaderFragment"
        /**
         * Returns null when a loader is already registered, leaving the caller without a handle to
         * the existing one.
         */
        fun show(fragmentManager: FragmentManager, message: String?): BaseLoaderFragment? {
            when (fragmentManager.findFragmentByTag(TAG)) {
                null -> {
                    val dialog = BaseLoaderFragment().apply {
                        // Back presses and outside touches cannot close it; only hide can.
                        setCancelable(false)
                        arguments = Bundle().apply {
                            // The message travels in the arguments under the TAG key; with a null
                            // message no text is set and the layout's default shows.
                            putString(TAG, message)
                        }
                    }
                    dialog.show(fragmentManager, TAG)
                    return dialog
                }
                else -> return null
            }
        }

        fun hide(fragmentManager: FragmentManager, baseLoaderDialog: BaseLoaderFragment) {
            // Checks that a loader is present by tag but dismisses the instance passed in,
            // whichever that is.
            fragmentManager.findFragmentByTag(TAG)?.let { fragment ->
                baseLoaderDialog.dismissAllowingStateLoss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    /* to allow state loss
    * */
    override fun show(manager: FragmentManager, tag: String?) {
        // A failed commit is only printed, yet the companion's show still returns the dialog as if
        // added.
        try {
            manager.beginTransaction().apply {
                add(this@BaseLoaderFragment, tag)
                commitAllowingStateLoss()
            }
        } catch (iex: IllegalStateException) {
            iex.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because setUpTheme needs the view, which exists only after onCreateView.
        setUpTheme()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar_FullScreen_Transparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_loader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            arguments?.getString(TAG)?.let { message ->
                requireView().findViewById<TextView>(R.id.loaderMessageTxt)
                    .setText(message)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists here, but DialogFragment shows the dialog only in onStart, so the fade
        // animation applies from the first appearance.
        dialog!!.window!!.attributes.windowAnimations = R.style.FadeAnimation
    }

    // make ProgressBar like company theme
    private fun setUpTheme() {
        val colorPrimary = activity?.applicationContext?.let {
            ViewUtils.company(
                it,
                requireView().findViewById<ProgressBar>(R.id.loaderView))
        }
        // When there is no activity or ViewModel.company yields null, the spinner is tinted with
        // the app's colorPrimary.
        if (colorPrimary == null) {
            requireView().findViewById<ProgressBar>(R.id.loaderView).indeterminateDrawable
                .setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
