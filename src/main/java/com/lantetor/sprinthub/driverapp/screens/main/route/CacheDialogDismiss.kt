package com.lantetor.sprinthub.driverapp.screens.main.route

/**
 * Callback submitted as a method parameter into [cacheLoader].
 * */
internal class CacheDialogDismiss(
	private val fragment: RouteFragment,

	private val callback: (Boolean?) -> Unit
) : () -> Unit {


	override fun invoke() {
		// Only acts while the dialog is showing, so a second call neither dismisses nor notifies
		// again.
		if (fragment.cacheDialog != null && fragment.cacheDialog?.isShowing == true) {
			fragment.cacheDialog?.dismiss()
			// The callback runs only when a dialog was actually dismissed.
			callback(null)
		}
	}


}
