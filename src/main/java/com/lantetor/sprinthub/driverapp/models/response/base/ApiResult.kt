/*
 * Outcome of an API call: a status, an optional error message and optional data.
 */
package com.lantetor.sprinthub.driverapp.models.response.base

data class ApiResult<out T>(
    val type: ApiResultType,
    val errorMessage: String?,
    val data: T?
)
