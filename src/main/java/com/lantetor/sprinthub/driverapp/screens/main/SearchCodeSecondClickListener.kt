/*
 * Dialog click listener with an empty onClick, so the clicked dialog and button index are ignored.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.DialogInterface

object SearchCodeSecondClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

    }
}
