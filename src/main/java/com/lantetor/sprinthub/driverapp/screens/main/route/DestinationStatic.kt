/*
 * Keeps one shared, mutable location for the whole process; it stays null until something sets it.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.location.Location

/**
 * The last location found near the route's start point.
 */
object DestinationStatic {
    var currentLocation: Location? = null
}
