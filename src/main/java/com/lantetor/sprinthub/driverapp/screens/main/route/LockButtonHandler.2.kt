package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.Fragment

/**
 * Ignores its arguments and always reports true to the callback.
 */
class LockButtonHandler(private val callback: (Boolean)->Unit): (Fragment, Int, Boolean) -> Unit {
    override fun invoke(lockFragment: Fragment, destinationId: Int, lockEta: Boolean) {
        callback(true)
    }
}
