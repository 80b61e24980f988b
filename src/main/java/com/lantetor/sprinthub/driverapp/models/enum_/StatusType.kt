/*
 * Pairs a status code string with an integer value.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class StatusType(
    val code: String,
    val value: Int
)
