/*
 * Runs the supplied callback only when the dialog's positive button is pressed; any other button
 * press does nothing.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.DialogInterface

class CheckRouteIsTodayClickListener(private val callback: () -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback()
        }
    }
}
