/*
 * Decides what happens after the ETA lock check on an arrive tap. A false verdict shows a toast.
 * Otherwise it needs the current location, the destination contact and the contact's geocode, and
 * stops with a toast at the first one missing. It then works out whether the driver is farther
 * than the address's maxDistance and sends the tap into a laboratory or standard arrival flow on
 * the fragment, chosen by the profile edition and the first order's status.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.OrderType
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.utils.Formulas

/**
 * Callback submitted as a method parameter into [checkEtaLock].
 * */
internal class ArriveEtaCheckCallback(
	private val fragment: RouteFragment,

	private val context: Context,

	private val destination: DestinationEnt
) : (Boolean) -> Unit {


	override fun invoke(canProceed: Boolean) {
		fragment.writeLog("RouteFragment", "ETA Check can proceed : $canProceed")
		if (canProceed) {
			val currentLocation = fragment.loginPref.currentLocation
			if (currentLocation == null) {
				fragment.showToast(fragment.getString(R.string.current_location_not_found))
			} else {
				val contact = destination.contact
				if (contact == null) {
					fragment.showToast(fragment.getString(R.string.destination_contact_not_found))
				} else {
					val destinationGeocode = contact.address.geocode
					if (destinationGeocode == null) {
						fragment.showToast(fragment.getString(R.string.destination_geocode_not_found))
					} else {
						// Only the first order's status picks the branch; with no orders this is
						// null.
						val orderStatus = destination.orders.firstOrNull()?.status?.code
						val distance = Formulas.distance(
							currentLocation,
							destinationGeocode
						)
						// True means out of range: distance 250 against maxDistance 100 gives
						// true, while a distance equal to maxDistance counts as in range.
						val checkProximity = distance > contact.address.maxDistance
						val stopType = contact.settings?.find { it.code == ContactSettingsEnum.STOP_TYPE.value }?.value
						val isHandOff = destination.orders.any { order ->  order.orderType.code == OrderType.HANDOFF.data.code  }

						// A meet point needs both a stop type setting equal to meetpoint in any
						// letter case and at least one handoff order.
						val isMeetPoint = (stopType?.lowercase() == "meetpoint") && isHandOff

						fragment.writeLog("RouteFragment" , "stopType = $stopType" )
						fragment.writeLog("RouteFragment" , "isHandOff = $isMeetPoint" )

						fragment.writeLog("RouteFragment" , "Check Proximity = $checkProximity distance = $distance" )
						if(checkProximity){
							fragment.writeLog("RouteFragment" , "Current location: $currentLocation, destination location: $destinationGeocode" )
						}
						fragment.writeLog("RouteFragment" , "on tap arrive redirection" )
						// The laboratory branch runs only when the edition equals the
						// edition_antech string; any other edition, or a null profile, takes the
						// standard branch.
						when (RouteFragment.profile?.edition) {
							fragment.getString(R.string.edition_antech) -> {
								if (orderStatus == null) {
									fragment.showToast(fragment.getString(R.string.destination_orders_not_found))
								} else if(isMeetPoint) {
									fragment.laboratoryHandOff(context, destination,  checkProximity)
								} else if (orderStatus in forDelivery) {
									with(fragment) { this@ArriveEtaCheckCallback.context.laboratoryDeliveryProcess(checkProximity) }
								} else {
									with(fragment) { this@ArriveEtaCheckCallback.context.laboratoryPickupProcess(checkProximity) }
								}
							}
							else -> {
								// With no order status the stop goes straight to
								// setArrivedDestination, with ArriveGetStopsAction passed as its
								// follow-up.
								if (orderStatus == null) {
									with(fragment) {
										this@ArriveEtaCheckCallback.context.setArrivedDestination(
											destination.id,
											false,
											ArriveGetStopsAction(
												fragment
											)
										)
									}
								} else if (orderStatus in forPickup) {
									with(fragment) { this@ArriveEtaCheckCallback.context.standardPickupProcess(destination) }
								} else {
									with(fragment) { this@ArriveEtaCheckCallback.context.standardDeliveryProcess(checkProximity) }
								}
							}
						}
					}
				}
			}
		} else {
			fragment.showToast(fragment.getString(R.string.not_allowed_to_arrive_at_period))
		}
	}


}
