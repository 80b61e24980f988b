/*
 * Describes a server target: a required type label, plus an optional host and tenant.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

data class ServerAccess(
    var host: String? = null,
    var tenant: String? = null,
    var type: String
)
