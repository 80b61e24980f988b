/*
 * A shared no-op callback; invoking it has no effect.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

object ConfirmationCheckCallback : () -> Unit {
    override fun invoke() {
    }
}
