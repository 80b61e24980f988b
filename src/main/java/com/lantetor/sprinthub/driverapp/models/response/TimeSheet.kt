/*
 * Login and logout times kept as strings with a numeric id; no field is nullable.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class TimeSheet(
    val loginTime: String,
    val logoutTime: String,
    val id: Long
)
