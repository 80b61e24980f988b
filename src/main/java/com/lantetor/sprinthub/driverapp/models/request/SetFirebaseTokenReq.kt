/*
 * Request body holding one token string, which saveRequest passes to CachingRequest.convert with
 * the SetFirebaseToken setting type's data.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class SetFirebaseTokenReq(
    val token: String
) {
    fun saveRequest(context: Context) : CachingRequestEnt? {
        // No fourth argument is passed here.
        return CachingRequest.convert(context,CachedSettingsType.SetFirebaseToken.data,this)
    }
}
