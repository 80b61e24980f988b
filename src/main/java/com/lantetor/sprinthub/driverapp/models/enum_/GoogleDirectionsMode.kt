/*
 * Pairs each travel mode with a capitalized mode name in value.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class GoogleDirectionsMode(val value: String) {
    DRIVE("Driving"),
    TRANSIT("Transit"),
    BIKE("Bicycling"),
    WALK("Walking")
}
