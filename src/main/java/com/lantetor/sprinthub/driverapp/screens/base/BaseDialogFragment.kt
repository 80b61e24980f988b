/*
 * Gives dialog fragments a shared toolkit: lazily created preference singletons, the
 * activity-scoped DriveViewModel, a Logger, spoken messages through the hosting MainActivity's
 * TextToSpeech, a blocking loader overlay, centered toasts and full-screen sizing. Each lazy value
 * is resolved against the host activity on first read and then cached, so reading it before the
 * fragment is attached either throws (requireActivity) or caches null. showLoader and hideLoader
 * both go through loader, which keeps the BaseLoaderFragment returned by BaseLoaderFragment.show.
 * hide later dismisses that same instance and hands it the dismiss callback.
 */
package com.lantetor.sprinthub.driverapp.screens.base

import android.app.Dialog
import android.os.Build
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.DriveViewModel
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveInjector
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.AppPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.SettingsPreferences

/**
 * Base dialog fragment
 */
open class BaseDialogFragment : DialogFragment() {

    //*********************************************************************
    //      references
    //*********************************************************************
    private var baseLoaderDialog: BaseLoaderFragment? = null
    protected var loaderMessage: String? = null

    //*********************************************************************
    //      AppPreferences
    //*********************************************************************
    protected val companyPref: CompanyPreferences by lazy {
        // requireActivity throws IllegalStateException if this is first read while detached; after
        // the first read the cached instance is returned even after detach.
        CompanyPreferences.getInstance(requireActivity().applicationContext)
    }
    protected val loginPref: LoginPreferences by lazy {
        LoginPreferences.getInstance(requireActivity().applicationContext)
    }
    val getStopsPref: GetStopsPreferences by lazy {
        GetStopsPreferences.getInstance(requireActivity().applicationContext)
    }
    protected val appPref: AppPreferences by lazy {
        AppPreferences.getInstance(requireActivity().applicationContext)
    }
    private val settingsPref: SettingsPreferences? by lazy {
        // Because lazy caches the result, a first read with no context stores null for the
        // fragment's lifetime, and speak then stays silent.
        when (context) {
            null -> null
            else -> SettingsPreferences.getInstance(context!!)
        }
    }

    //*********************************************************************
    //      Voice
    //*********************************************************************
    private val voiceNotification: TextToSpeech? by lazy {
        (activity as? MainActivity)?.voiceNotification
    }

    //*********************************************************************
    //      ViewModel
    //*********************************************************************
    protected val driverView: DriveViewModel? by lazy {
        // Comes from the activity's ViewModelStore, so the same DriveViewModel instance is shared
        // with the activity and its other fragments; it is null, and stays null, if first read
        // while detached.
        activity?.let {
            ViewModelProviders.of(
                it,
                DriveInjector.provideViewModelFactory(it.applicationContext)).get(DriveViewModel::class.java)
        }
    }

    //*********************************************************************
    //      Logger
    //*********************************************************************
    val writeLog: Logger by lazy { Logger.getInstance(requireActivity().applicationContext) }
    //*********************************************************************
    //      companion
    //*********************************************************************
    companion object { const val TAG = "BaseDialogFragment" }
    //*********************************************************************
    //      helpers
    //*********************************************************************
    /**
     *  Speaks after whatever is already queued
     */
    protected fun speakQueueAdd(message: String) =
        speak(message, TextToSpeech.QUEUE_ADD)
    /**
     * Speaks, dropping whatever is already queued
     */
    protected fun speakQueueFlush(message: String) =
        speak(message, TextToSpeech.QUEUE_FLUSH)
    /**
     *  speak - with a comma after each digit so digits are pronounced one by one
     */
    private fun speak(string: String, type: Int) {
        // Only an explicit true enables speech; a null settings object or a disabled flag skips
        // speaking entirely.
        if (this.settingsPref?.voiceNotificationEnabled == true) {
            // Each digit is replaced by itself plus a comma, so "Stop 12" becomes "Stop 1,2," and
            // is read as "one, two" instead of "twelve"; the backslash keeps Kotlin from treating
            // $0 as a template.
            var split = string
                .replace(("[0-9]").toRegex(), "\$0,")
            // Nothing is spoken when the host is not a MainActivity, because voiceNotification is
            // then null.
            this.voiceNotification?.speak(split, type, null, null)
        }
    }
    /**
     * Stops voice
     */
    protected fun speakStop() {
        // TextToSpeech.stop also discards utterances still waiting in the queue, not just the
        // current one.
        if (this.voiceNotification?.isSpeaking == true)
            this.voiceNotification?.stop()
    }
    /**
     * Shows loading dialog with message
     */
    protected fun showLoader(message: String) {
        this.loaderMessage = message
        // If a loader with the same tag is already showing, show returns null and baseLoaderDialog
        // is cleared, so a later hideLoader cannot dismiss that earlier loader.
        loader(false, message)
    }
    /**
     * Hides loading dialog
     */
    protected fun hideLoader(onDismiss: (()-> Unit)? = null) = loader(true, null, onDismiss)
    /**
     * Calls callback when Enter is pressed; the key is consumed only when the field is empty
     */
    protected fun EditText.enterHitListener(callback: ()-> Unit) =
        setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Runs on every Enter key-down, whatever the field holds.
                callback()
                // Consumes the key only for an empty field; with text "AB" the callback still runs
                // but false is returned, so the field also receives the Enter.
                text.toString().isEmpty()
            } else false
        }
    /**
     * Shows/Hides loading dialog with message
     */
    private fun loader(hide: Boolean, message: String?, onDismiss: (()-> Unit)? = null) {
        // Without an activity nothing is shown or hidden, and onDismiss is never called.
        activity?.let {
            val fm = it.supportFragmentManager

            if (hide) {
                // When no loader is tracked, the onDismiss callback is dropped without being
                // invoked.
                if(baseLoaderDialog != null) {
                    // Set before dismissing so BaseLoaderFragment.onDismiss can invoke it.
                    baseLoaderDialog?.onDismissListener = onDismiss
                    BaseLoaderFragment.hide(fm, baseLoaderDialog!!)
                }

            } else {
                // Replaces any earlier reference; a null result means another loader already holds
                // the tag.
                baseLoaderDialog = BaseLoaderFragment.show(fm, message)
            }
        }
    }

    fun showToast(message: String) {
        context?.let {
            // From Android 11 on, setGravity has no effect on plain text toasts, so a toast with a
            // custom view is built instead to keep it centered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val toast = Toast.makeText(it, message, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                val toast = Toast(it)
                val view: View =
                    LayoutInflater.from(it)
                        .inflate(R.layout.view_custom_toast, null)
                view.findViewById<TextView>(R.id.toastMsg).text = message
                toast.view = view // This is how we can to setContentView()
                toast.duration = Toast.LENGTH_SHORT
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    /**
     * Does nothing while the dialog has no window yet, so call it once the window exists.
     */
    protected fun Dialog.largeScreen() {
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    /**
     * The extension and this member would both compile to largeScreen(Dialog) on the JVM; the
     * renamed JVM name avoids that signature clash.
     */
    @JvmName("largeScreenOf")
    protected fun largeScreen(dialog: Dialog) = dialog.largeScreen()
}
