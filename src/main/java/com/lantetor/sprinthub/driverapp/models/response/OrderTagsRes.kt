/*
 * Wraps a response tag as a local order-tag entity for the given order, yielding null when the tag
 * is absent or unconvertible.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName
import com.lantetor.sprinthub.driverapp.models.local.OrderTagsEnt

data class OrderTagsRes(
    @SerializedName("tag") val tag: TagRes?
){
    fun toOrderEnt(orderId: Int) : OrderTagsEnt? {
        val tagRes = tag?.toTagEmb() ?: return null
        return OrderTagsEnt(orderId, tag = tagRes)
    }
}
