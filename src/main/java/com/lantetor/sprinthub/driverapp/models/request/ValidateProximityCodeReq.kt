/*
 * Bundles a code string with an order id.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class ValidateProximityCodeReq(
    val code:String,
    val orderId:Int
)
