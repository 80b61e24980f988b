/*
 * How many packages of one numeric type a delivery item contains.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class CreateLaboratoryDeliveryPackage(
    val quantity: Int,
    val type: Int
)
