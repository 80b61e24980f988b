package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName

/**
 * This data class represents the response containing a list of items used in the pickup process.
 *
 * @property items The list of items used in the pickup process.
 */
data class GetPickupItemTypeRes(
  @SerializedName("items")
  val items: List<ItemsDetailsEnt>
)
