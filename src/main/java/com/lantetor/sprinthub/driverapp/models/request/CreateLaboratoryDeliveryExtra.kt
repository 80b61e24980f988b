/*
 * One typed extra entry in a laboratory delivery; value may be null.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class CreateLaboratoryDeliveryExtra(
    val type: String,
    val value: String?
)
