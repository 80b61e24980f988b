/*
 * Pairs a tenant string with a MobileClient in one value object.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class External(
    val tenant: String,
    val mobileClient: MobileClient
)
