/*
 * One theme attribute name paired with its value, both required.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class MobileTheme(
        val attribute: String,
        val value: String
)
