/*
 * Holds a linehaul route for a destination; every field but destination may be null, and
 * destination can be reassigned.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.google.gson.annotations.SerializedName

data class GetLinehaulRouteForDestinationRes(
        val routeId: Int?,
        val routeTemplateName: String?,
        val loadDate: String?,
        val locationId: Int?,
        @SerializedName("destination")
        var destination: DestinationRes
)
