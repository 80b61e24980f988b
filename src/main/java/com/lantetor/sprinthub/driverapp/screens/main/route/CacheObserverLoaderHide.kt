/*
 * Hides the route list loader when cache observing finishes, then reports null to the callback
 * passed through from CacheCheckCallback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.view.View
import com.lantetor.sprinthub.driverapp.R

/**
 * Callback submitted as a method parameter into [cacheObserver].
 * */
internal class CacheObserverLoaderHide(
	private val fragment: RouteFragment,

	private val callback: (Boolean?) -> Unit
	 ) : () -> Unit {


	override fun invoke() {
		// requireView throws if the fragment's view no longer exists.
		fragment.requireView().findViewById<View>(R.id.routeListLoader).visibility = View.GONE
		callback(null)
	}


}
