/*
 * Answers input dialogs and waits for the app's callback-style calls; a result is boxed in an
 * array, so a null result still marks the call as finished.
 */
package com.lantetor.sprinthub.driverapp.support

import android.widget.EditText
import com.lantetor.sprinthub.driverapp.R
import org.robolectric.shadows.ShadowDialog

/** Types into the newest input dialog (Dialogs.inputConfirmation) and presses its positive button. */
fun AppTest.answerInput(value: String) {
    // The value goes into R.id.dialogInp of the newest dialog, which must be the input dialog.
    ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.dialogInp).setText(value)
    clickDialog()
}

/** Waits for a callback-style call of the app (GetStops.local, CachingRequest.local, an endpoint's execute, ...). */
fun <T> AppTest.awaitCallback(what: String, fetch: ((T) -> Unit) -> Unit): T {
    var box: Array<Any?>? = null
    fetch { box = arrayOf(it) }
    waitUntil(what) { box != null }
    @Suppress("UNCHECKED_CAST") return box!![0] as T
}
