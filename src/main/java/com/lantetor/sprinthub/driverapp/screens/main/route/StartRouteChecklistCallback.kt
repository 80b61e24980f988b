/*
 * After the checklist step, hides the loader and, only when the user may proceed, moves on to
 * arriving at the start point.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.utils.Loader

class StartRouteChecklistCallback(private val owner: StartRouteAction): (Boolean) -> Unit {
    override fun invoke(proceed: Boolean) {
        Loader.hideLoading()
        if (proceed) {
            with(owner.routeFragment) { owner.context.arriveAtStartPoint(owner.callback) }
        }
    }
}
