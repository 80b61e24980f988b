/*
 * Base activity that gives subclasses shared helpers: lazily created preference singletons, a view
 * model, a logger, an Enter-key hook for text fields, centred toasts and a loader dialog. Every
 * lazy member is built from applicationContext on first read, so subclasses should touch them from
 * onCreate onward. showLoader stores the fragment returned by BaseLoaderFragment.show, and
 * hideLoader hands that stored fragment back to BaseLoaderFragment.hide.
 */
package com.lantetor.sprinthub.driverapp.screens.base

import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.DriveViewModel
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveInjector
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetProfilePreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.GetStopsPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.LoginPreferences
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences

open class BaseActivity : AppCompatActivity() {

    companion object {
        const val TAG = "BaseActivity"
    }

    protected val serverPref by lazy { ServerPreferences.getInstance(applicationContext) }
    val loginPref by lazy { LoginPreferences.getInstance(applicationContext) }
    val getProfilePref by lazy { GetProfilePreferences.getInstance(applicationContext) }
    val getStopsPref by lazy { GetStopsPreferences.getInstance(applicationContext) }
    protected val companyPref by lazy { CompanyPreferences.getInstance(applicationContext) }
    /**
     * Scoped to this activity through ViewModelProviders, so repeated reads and the subclass share
     * one DriveViewModel built by the injector's factory.
     */
    protected val driverView by lazy {
        val factory = DriveInjector.provideViewModelFactory(applicationContext)
        ViewModelProviders.of(this, factory).get(DriveViewModel::class.java)
    }
    /**
     * Null until the first showLoader, so hideLoader does nothing before then; each showLoader
     * overwrites it, leaving only the latest loader reachable.
     */
    private var baseLoaderDialog: BaseLoaderFragment? = null
    val writeLog by lazy { Logger.getInstance(applicationContext) }

    /* clicking enter will do what ever in the callback; the event is consumed (return true) only when the field is empty */
    protected fun EditText.enterHitListener(callback: () -> Unit) {
        this.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        callback()
                        text.toString().isEmpty()
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    fun showToast(message: String) {
        // Text toasts ignore setGravity from API 30, so newer devices get a custom-view toast that
        // can still be centred.
        if (Build.VERSION.SDK_INT < 30) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        } else {
            val toast = Toast(applicationContext)
            // Inflated with no parent because the toast, not a view hierarchy, owns this view.
            val contextView = LayoutInflater.from(applicationContext).inflate(
                R.layout.view_custom_toast, null
            )
            val textView: TextView = contextView.findViewById(R.id.toastMsg)
            textView.text = message
            toast.apply {
                view = contextView
                duration = Toast.LENGTH_SHORT
                setGravity(Gravity.CENTER, 0, 0)
                show()
            }
        }
    }

    protected fun showLoader(message: String) {
        loader(false, message)
    }

    protected fun hideLoader() {
        loader(true, "")
    }

    /**
     * One path for both actions; the message is only used when showing, hence the empty string
     * from hideLoader.
     */
    private fun loader(hide: Boolean, message: String) {
        if (hide) {
            baseLoaderDialog?.let { BaseLoaderFragment.hide(supportFragmentManager, it) }
        } else {
            baseLoaderDialog = BaseLoaderFragment.show(supportFragmentManager, message)
        }
    }
}
