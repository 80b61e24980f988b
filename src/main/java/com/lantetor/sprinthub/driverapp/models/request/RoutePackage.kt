/*
 * Pairs a package id with its quantity, both plain integers.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class RoutePackage(
    val packageId: Int,
    val quantity: Int
)
