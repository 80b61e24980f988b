/*
 * Plain status entry pairing a text code with a numeric id.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class OrderStatusTypeItem(

    val code: String,
    val id: Int

)
