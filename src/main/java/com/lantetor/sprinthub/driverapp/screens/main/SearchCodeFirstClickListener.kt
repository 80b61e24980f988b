/*
 * Dialog click listener whose onClick does nothing and ignores both the dialog and the button
 * index.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.DialogInterface

object SearchCodeFirstClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

    }
}
