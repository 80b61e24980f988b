/*
 * Maps each environment to one ServerAccess. Its host and tenant are mutable on that single shared
 * instance.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class ServerType (val data: ServerAccess) {
    /**
     * No host is given here, so host starts as null.
     */
    DEVELOPMENT(ServerAccess(type = "DEVELOPMENT")),
    SANDBOX(ServerAccess(host = "https://api.sandbox.service.example/", type = "SANDBOX")),
    PRODUCTION(ServerAccess(host = "https://api.service.example/", type = "PRODUCTION"))
}
