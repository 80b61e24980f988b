/*
 * Logs the arrive tap, then asks checkEtaLock about this destination and hands it an
 * ArriveEtaCheckCallback built from the same fragment, context and destination, which receives the
 * verdict.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt

/**
 * Callback created in [checkArrive]; runs the ETA lock check for the destination.
 * */
internal class ArriveEtaCheckAction(
	private val context: Context,

	private val fragment: RouteFragment,

	private val destination: DestinationEnt
) : () -> Unit {


	override fun invoke() {
		fragment.writeLog("RouteFragment", "on tap arrive success")
		with(fragment) {
			// Qualified because inside with(fragment) a bare context would resolve to the
			// fragment's own context property.
			this@ArriveEtaCheckAction.context.checkEtaLock(
				destination,
				ArriveEtaCheckCallback(fragment, this@ArriveEtaCheckAction.context, destination)
			)
		}
	}


}
