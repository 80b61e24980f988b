/*
 * Reloads the route stops with the getting-new-route message after an arrival is set, and skips
 * the reload when the fragment has no activity.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import com.lantetor.sprinthub.driverapp.R

/**
 * Callback submitted as a method parameter into [setArrivedDestination].
 * */
internal class ArriveGetStopsAction(
	private val fragment: RouteFragment

	 ) : () -> Unit {


	override fun invoke() {
		val activity = fragment.activity
		if (activity != null) {
			fragment.getStops(activity, fragment.getString(R.string.getting_new_route))
		}
	}


}
