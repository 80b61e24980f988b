/*
 * Button title and the action it runs, given a fragment, request code and next-task flag.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import androidx.fragment.app.Fragment

data class ButtonFragment(
    var title : String? = null,
    var callback: (Fragment, requestCode: Int , triggerNextTask: Boolean)->Unit
)
