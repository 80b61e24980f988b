/*
 * Receives a checklist result and only hides the loader, whatever the boolean value.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.utils.Loader

object ChecklistResultHandler : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        Loader.hideLoading()
    }
}
