/*
 * Converts response package details into their embedded form; id and name must be present, while
 * sortOrder is passed through even when null.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.PackageDetailsEmbedded

data class PackageRes(
    val id: Int?,
    val name: String?,
    val sortOrder: Int?
) {
    fun toPackageEmb() : PackageDetailsEmbedded? {
        val id = id ?: return null
        val name = name ?: return null
        return PackageDetailsEmbedded(id, name, sortOrder)
    }
}
