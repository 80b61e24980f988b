/*
 * Embeddable order type columns, with the code stored as order_type_code and optional colors.
 */
package com.lantetor.sprinthub.driverapp.models.local

import androidx.room.ColumnInfo

data class OrderTypeEmbedded(

    @ColumnInfo(name = "order_type_code") var code: String,
    var description: String,
    val color: String?,
    val textColor: String?

)
