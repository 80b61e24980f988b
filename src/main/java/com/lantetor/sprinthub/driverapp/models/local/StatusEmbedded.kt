/*
 * Wraps one mutable status code string that can be reassigned in place.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class StatusEmbedded(
    var code: String
)
