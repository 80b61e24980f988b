/*
 * Runs after the active route has been stored locally. It sets a force-refresh message on the
 * fragment's stop preferences, then hides the loader and clears requestingApi.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Loader

class RouteSetActiveDoneAction(private val parent: RouteSetActiveAction) : () -> Unit {

    override fun invoke() {
        parent.fragment.getStopsPref.forceRefreshMessage =
            parent.routeContext.getString(R.string.getting_new_assigned_route)
        Loader.hideLoading()
        parent.fragment.requestingApi = false
    }
}
