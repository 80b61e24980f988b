/*
 * Error object from the response envelope, turned into one readable message.
 */
package com.lantetor.sprinthub.driverapp.models.response.base

data class BaseErrorData(
    val code: Int,
    val message: String?,
    val details: String?
) {
    /**
     * For example, message "Bad" and details "x" give "Bad: x"; one present alone is used as is;
     * with neither, the result is "network error".
     */
    fun errorMessage() =
        if (message != null && details != null) "$message: $details"
        else details ?: message ?: "network error"
}
