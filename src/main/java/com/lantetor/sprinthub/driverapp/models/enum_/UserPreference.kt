/*
 * Names user preference keys by string values whose casing differs from the constant names.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class UserPreference(val value: String) {
    SKIP_ORDER("SKIPORDER"),
    ALLOW_PUBLIC_TRANSPORT("AllowPublicTransport")
}
