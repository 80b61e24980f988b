package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.Fragment

/**
 * Ignores the modal flag and always forwards to callback.
 */
class LockButtonHandler(private val callback: (Fragment, Int) -> Unit) :
    (Fragment, Int, Boolean) -> Unit {
    override fun invoke(view: Fragment, nextId: Int, modal: Boolean) {
        callback(view, nextId)
    }
}
