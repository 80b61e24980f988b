/*
 * Wraps a nullable status code and converts it to a local embedded status.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.StatusEmbedded

data class StatusRes(
    val code: String?
) {
    /**
     * Returns null when code is null, so no embedded status exists without a code.
     */
    fun toStatsEmb(): StatusEmbedded? {
        if (code != null) {
            return StatusEmbedded(code)
        } else return null
    }
}
