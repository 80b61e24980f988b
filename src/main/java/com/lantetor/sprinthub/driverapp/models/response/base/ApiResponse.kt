/*
 * Gson model of the server's JSON response envelope, with a success flag, an error object and the
 * typed result.
 */
package com.lantetor.sprinthub.driverapp.models.response.base

import com.google.gson.annotations.SerializedName

class ApiResponse<T>(
    val __abp: Boolean,
    @SerializedName("error")
    val error: BaseErrorData?,
    @SerializedName("result")
    val result: T,
    val success: Boolean,
    val targetUrl: Any,
    val unAuthorizedRequest: Boolean
)
