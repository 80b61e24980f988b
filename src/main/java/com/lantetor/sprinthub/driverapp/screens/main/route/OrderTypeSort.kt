/*
 * Names the two order type sortings: pick-up first or drop-off first.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

enum class OrderTypeSort {
    PICK_UP_SORT, DROP_OFF_SORT
}
