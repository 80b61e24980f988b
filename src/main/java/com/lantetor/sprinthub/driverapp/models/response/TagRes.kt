/*
 * Wraps a nullable tag name and converts it to a local embedded tag.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.TagEmbedded

data class TagRes(
    val name: String?
) {
    /**
     * Returns null when name is null, so no embedded tag exists without a name.
     */
    fun toTagEmb(): TagEmbedded? {
        if (name != null) {
            return TagEmbedded(name)
        } else return null
    }
}
