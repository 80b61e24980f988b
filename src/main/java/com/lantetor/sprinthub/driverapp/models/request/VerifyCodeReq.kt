/*
 * Bundles a code and route id with a note that may be null.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class VerifyCodeReq(
    val code: String,
    val routeId: Int,
    val verifierNote: String?
)
