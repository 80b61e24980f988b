/*
 * Completion callback for the local stops save that hides the global loader.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.utils.Loader

object GetStopsLoaderLambda : () -> Unit {
    override fun invoke() {
        Loader.hideLoading()
    }
}
