/*
 * Bundles an order id with a code string.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class ValidateHandOffCodeReq(
    val orderId:Int,
    val code:String
)
