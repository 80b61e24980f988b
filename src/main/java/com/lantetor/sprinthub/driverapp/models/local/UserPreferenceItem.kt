/*
 * Pairs a preference code with its boolean on or off value.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class UserPreferenceItem(
    val code: String,
    val value: Boolean
)
