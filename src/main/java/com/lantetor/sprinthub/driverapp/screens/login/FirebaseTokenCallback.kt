/*
 * A single shared callback that accepts any API result type, with no success or error path of its
 * own.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult

internal object FirebaseTokenCallback : (ApiResult<Any>) -> Unit {
    override fun invoke(result: ApiResult<Any>) {
        // The result is ignored.
    }
}
