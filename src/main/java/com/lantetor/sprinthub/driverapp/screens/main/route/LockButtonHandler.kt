/*
 * These adapters fit a three-argument button handler onto simpler callbacks. LockButtonHandler
 * drops the boolean and forwards the fragment and id; EtaLockButtonHandler ignores all three
 * arguments and always passes true.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.Fragment

class LockButtonHandler(private val callback: (Fragment, Int) -> Unit) :
    (Fragment, Int, Boolean) -> Unit {
    override fun invoke(view: Fragment, nextId: Int, modal: Boolean) {
        callback(view, nextId)
    }
}

class EtaLockButtonHandler(private val callback: (Boolean)->Unit): (Fragment, Int, Boolean) -> Unit {
    override fun invoke(lockFragment: Fragment, destinationId: Int, lockEta: Boolean) {
        callback(true)
    }
}
