/*
 * Drives the next-button flow on a route screen. A modal press goes straight to the callback.
 * Otherwise it chains setProximity and then setArrived, both called on the view's context inside
 * RouteFragment's scope, with loader messages chosen by the two execute flags. Only when both
 * steps report success does it either navigate from proximity warning to proximity validation
 * (proximityLock set and nextId active) or hand over to the callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Loader

class NextButtonHandler(private val routeFragment: RouteFragment,
                        private val callback: (Fragment, Int) -> Unit, private val newSetProximityExecute: Boolean, private val setArrivedExecute: Boolean, private val proximityLock: Boolean) : (Fragment, Int, Boolean) -> Unit {
    override fun invoke(v: Fragment, nextId: Int, modal: Boolean) {
        if (modal) {
            callback(v, nextId)
        } else {
            // The message differs when the order status update will run in the same step as
            // generating the proximity code.
            if (newSetProximityExecute) {
                v.context?.let {
                    Loader.showLoading(it, routeFragment.getString(
                        if (setArrivedExecute) R.string.generating_proximity_code_and_updating_order_status_
                        else R.string.route_generating_proximity
                    ))
                }
            }
            v.context?.let { context -> with(routeFragment) {
                context.setProximity(newSetProximityExecute, proximityLock) {
                    // A failed proximity step ends the chain, and the loader is closed only if the
                    // proximity step opened one.
                    if (it) {
                        // The loader is opened here only when the status update runs without a
                        // proximity step, because no loader is showing yet in that case.
                        if (setArrivedExecute && !newSetProximityExecute) Loader.showLoading(context, routeFragment.getString(R.string.route_update_order_status))
                        context.setArrived(setArrivedExecute) { arrived ->
                            if (setArrivedExecute || newSetProximityExecute) Loader.hideLoading()
                            if (arrived) {
                                Loader.hideLoading()
                                // With the lock on, the callback is skipped and navigation happens
                                // only if nextId is still active in routeFragment.
                                if (proximityLock) {
                                    if (routeFragment.isActive(nextId))
                                        v.findNavController().navigate(R.id.action_proximityWarningFragment_to_proximityValidationFragment)
                                } else callback(v, nextId)
                            }
                        }
                    } else if (newSetProximityExecute) Loader.hideLoading()
                }
            } }
        }
    }

}
