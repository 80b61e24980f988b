package com.lantetor.sprinthub.driverapp.screens.main.route

/**
 * Callback created in [arriveAtStartPoint]; forwards to the given callback.
 * */
internal class ArriveAtStartPointAction(
	private val callback: () -> Unit
) : () -> Unit {


	/**
	 * Runs the wrapped callback unchanged, with nothing added before or after it.
	 */
	override fun invoke() {
		callback.invoke()
	}


}
