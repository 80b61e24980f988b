/*
 * Holds a tag's name as a single immutable string value.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class TagEmbedded(
    val name: String
)
