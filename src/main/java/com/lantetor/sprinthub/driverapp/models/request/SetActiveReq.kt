/*
 * Request body with a single integer route id and no caching helper.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class SetActiveReq(
    val routeId: Int
)
