/*
 * Holds one item type key as a compile-time constant.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

object ItemType {
    const val TYPE_BLOOD = "blood_get_prime"
}
