package com.lantetor.sprinthub.driverapp.models.local

import com.google.gson.annotations.SerializedName

/**
 * Links a tag to an order; a new link starts with cleared set to false.
 */
data class OrderTagsEnt(

    var orderId: Int,

    var cleared: Boolean = false,

    @SerializedName("tag")
    val tag: TagEmbedded

)
