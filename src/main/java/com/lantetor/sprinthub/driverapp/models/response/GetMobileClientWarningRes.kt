/*
 * Holds a warning code with its count and an optional limit.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class GetMobileClientWarningRes(
        val code: String,
        val count: Int,
        val limit: Int?
)
