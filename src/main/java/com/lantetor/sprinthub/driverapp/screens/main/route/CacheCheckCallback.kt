/*
 * Picks how pending cache requests are shown before the caller's callback runs. With
 * showDialogLoader the cache dialog is used; otherwise the in-view loader and its progress views
 * are shown and observed until done.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

/**
 * Handles the pending cache requests found in [cacheCheck].
 * */
internal class CacheCheckCallback(
	private val fragment: RouteFragment,

	private val showDialogLoader: Boolean,

	private val callback: (Boolean?) -> Unit
) : (List<CachingRequestEnt>?) -> Unit {


	override fun invoke(resultCaches: List<CachingRequestEnt>?) {
		if (showDialogLoader) {
			if (!resultCaches.isNullOrEmpty()) {
				fragment.cacheLoader(CacheDialogDismiss(fragment, callback))
			} else {
				// An empty or null list reports null in dialog mode, but true in inline mode
				// below.
				callback(null)
			}
		} else {
			if (!resultCaches.isNullOrEmpty()) {
				// Without an attached activity nothing is shown and the callback is not called.
				if (fragment.activity != null) {
					fragment.requireView().findViewById<View>(R.id.routeListLoader).visibility =
						View.VISIBLE
					fragment.cacheObserver(
						fragment.requireView().findViewById<ProgressBar>(R.id.dialogProgress),
						fragment.requireView().findViewById<TextView>(R.id.dialogProgressPercentage),
						fragment.requireView().findViewById<TextView>(R.id.dialogProgressValue),
						CacheObserverLoaderHide(fragment, callback)
					)
				}
			} else {
				callback(true)
			}
		}
	}


}
