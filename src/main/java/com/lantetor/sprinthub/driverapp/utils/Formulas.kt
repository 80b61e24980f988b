/*
 * Geographic helpers that work out the straight-line distance between two Geocode points via
 * android.location.Location.distanceTo, which returns meters, and convert that to miles or feet.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.location.Location
import com.lantetor.sprinthub.driverapp.models.shared.Geocode

class Formulas {

    companion object {

        const val TAG = "Formulas"

        fun distance(current: Geocode, destination: Geocode): Float {
            val locationA = Location("point A")

            // The !! operators throw NullPointerException when either coordinate of either point
            // is null.
            locationA.latitude = current.latitude!!
            locationA.longitude = current.longitude!!

            val locationB = Location("point B")

            locationB.latitude = destination.latitude!!
            locationB.longitude = destination.longitude!!

            return locationA.distanceTo(locationB)
        }

        fun distanceInMiles(current: Geocode, destination: Geocode): Float {
            // One mile is 1609.344 meters, so a distance of 3218.688 m gives 2.0.
            return distance(current, destination) / 1609.344f
        }

        /**
         * One mile is 5280 feet, so 0.5 gives 2640.
         */
        fun milesToFeet(value: Float): Float { return value * 5280 }
    }
}
