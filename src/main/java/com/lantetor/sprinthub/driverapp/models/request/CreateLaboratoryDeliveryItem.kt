/*
 * One delivered order in a laboratory delivery: its extras, package counts, location, time and an
 * optional note.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

/**
 * Only note may be null here.
 */
data class CreateLaboratoryDeliveryItem(
    @SerializedName("extras")
    val extras: List<CreateLaboratoryDeliveryExtra>,
    val geocode: Geocode,
    val orderId: Int,
    @SerializedName("packages")
    val packages: List<CreateLaboratoryDeliveryPackage>,
    val time: String,
    val note: String?,
)
