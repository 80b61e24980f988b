/*
 * Holds a clock-in time and timezone, and turns itself into a cacheable request entity through
 * CachingRequest.convert with the ClockIn settings type.
 */
package com.lantetor.sprinthub.driverapp.models.request

import android.content.Context
import com.lantetor.sprinthub.driverapp.models.api.endpoints.CachingRequest
import com.lantetor.sprinthub.driverapp.models.enum_.CachedSettingsType
import com.lantetor.sprinthub.driverapp.models.local.CachingRequestEnt

data class ClockReq(
    val time: String,
    val ianA_Timezone: String
) {
    /**
     * The result is nullable, so callers must handle a null entity.
     */
    fun saveRequestClockIn(context: Context): CachingRequestEnt? {
        return CachingRequest.convert(context, CachedSettingsType.ClockIn.data, this);
    }
}
