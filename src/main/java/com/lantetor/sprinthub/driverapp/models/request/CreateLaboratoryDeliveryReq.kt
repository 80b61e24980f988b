/*
 * Groups delivery items into one request body under the JSON key items.
 */
package com.lantetor.sprinthub.driverapp.models.request

import com.google.gson.annotations.SerializedName

data class CreateLaboratoryDeliveryReq(
    @SerializedName("items")
    val items: List<CreateLaboratoryDeliveryItem>
)
