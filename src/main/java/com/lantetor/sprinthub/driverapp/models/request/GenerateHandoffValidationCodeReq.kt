/*
 * An order id plus required, non-null coordinates for a handoff validation code.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class GenerateHandoffValidationCodeReq(
	val orderId: Int,
	val latitude: Double,
	val longitude: Double,
)
