/*
 * Stores a copy of the fetched package details in RouteFragment's shared packages list, then runs
 * the follow-up callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt

class PackagesCallback(private val callback: () -> Unit): (List<ItemsDetailsEnt>) -> Unit {
    override fun invoke(result: List<ItemsDetailsEnt>) {
        RouteFragment.packages = ArrayList(result)
        callback()
    }
}
