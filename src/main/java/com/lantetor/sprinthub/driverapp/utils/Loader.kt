/*
 * Shows a single non-cancelable, title-less loading dialog from the fragment_loader layout, lets
 * its message be changed, and hides it. Each show hides any earlier dialog first. The hide path
 * swallows the exception raised when no dialog was ever created.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R

object Loader {
    /**
     * Shared singleton state: a second showLoading dismisses a dialog that is still showing before
     * replacing alertDialog.
     */
    private lateinit var dialogBuilder: AlertDialog.Builder
    private var layoutInflater: LayoutInflater? = null
    private lateinit var alertDialog: AlertDialog
    fun showLoading(context: Context, message: String?=null) {
        try {
            hideLoading()
            dialogBuilder = AlertDialog.Builder(context)
            layoutInflater = LayoutInflater.from(context)

            // Returns silently if the layout cannot be inflated, leaving no dialog shown.
            val inflateView = layoutInflater?.inflate(R.layout.fragment_loader, null)?: return
            if (message != null) {
                inflateView.findViewById<TextView>(R.id.loaderMessageTxt)?.text = message
            }
            dialogBuilder.setView(inflateView)

            alertDialog = dialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // An alpha of 00 makes the window background fully transparent, so only the inflated
            // layout is visible.
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00141414")))
            alertDialog.show()
        }
        catch (ex: IllegalArgumentException) {
            Logger.getInstance(context).invoke("Loader", ex.localizedMessage?: "")
        }
        catch (ex: Exception) {
            Logger.getInstance(context).invoke("Loader", ex.localizedMessage?: "")
        }
    }
    /**
     * Needs a prior showLoading, because before that the lateinit alertDialog is uninitialized and
     * this throws.
     */
    fun update(message: String) {
        alertDialog.findViewById<TextView>(R.id.loaderMessageTxt).text = message
    }
    fun hideLoading(onDismiss: (() -> Unit)? = null) {
        try {
            if (alertDialog.isShowing) {
                // The callback runs only when a dialog is actually showing, and it runs before the
                // dialog is dismissed.
                onDismiss?.invoke()
                alertDialog.dismiss()
            }
        } catch (e : UninitializedPropertyAccessException) {
        }
        catch (e: IllegalArgumentException) {}
    }
}
