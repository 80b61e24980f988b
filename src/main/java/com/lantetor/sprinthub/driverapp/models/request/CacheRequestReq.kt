/*
 * Pairs an api string with a parameters string, and neither may be null.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class CacheRequestReq(
    val api: String,
    val parameters: String
)
