/*
 * A dialog click listener whose handler does nothing for any button.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.content.DialogInterface

internal object EmptyMessageWarningListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
