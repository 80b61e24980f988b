/*
 * Carries a mileage reading with the vehicle id it belongs to, both as required integers.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class CheckReq(
    val mileage: Int,
    val vehicleId: Int
)
