/*
 * Generic wrapper that holds a list of elements of type T.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class Items<T>(
        val items: List<T>
)
