/*
 * Room row marking one tag on one order, with a flag for whether it was cleared.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import com.google.gson.annotations.SerializedName

/**
 * tag_name comes from the embedded tag through the tag_ prefix, so a tag appears at most once per
 * order.
 */
@Entity(tableName = "orderTagsEnt", primaryKeys = ["tag_order_id", "tag_name"])
data class OrderTagsEnt(

    @ColumnInfo(name = "tag_order_id") var orderId: Int,

    var cleared: Boolean = false,

    @SerializedName("tag") @Embedded(prefix = "tag_")
    val tag: TagEmbedded

)
