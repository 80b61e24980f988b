/*
 * Once clock-in completes, hides the loader and moves on to arriving at the start point with the
 * original callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.utils.Loader

class StartRouteClockInCallback(private val owner: StartRouteAction): () -> Unit {
    override fun invoke() {
        Loader.hideLoading()
        with(owner.routeFragment) { owner.context.arriveAtStartPoint(owner.callback) }
    }
}
