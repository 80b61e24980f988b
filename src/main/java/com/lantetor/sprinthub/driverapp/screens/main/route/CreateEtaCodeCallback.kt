/*
 * Adapts a Boolean callback to a no-argument one that always reports true.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

class CreateEtaCodeCallback(private val success: (Boolean) -> Unit) : () -> Unit {

    override fun invoke() {
        success(true)
    }
}
