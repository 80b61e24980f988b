/*
 * Bundles a code string with an order id and a status id.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class ValidateEtaErrorCodeReq(
    val code:String,
    val orderId:Int,
    val statusId: Int
)
