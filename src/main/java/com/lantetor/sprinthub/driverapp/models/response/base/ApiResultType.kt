/*
 * Two outcomes for ApiResult: OK on success, and KO for any failure.
 */
package com.lantetor.sprinthub.driverapp.models.response.base

enum class ApiResultType {
    OK, KO
}
