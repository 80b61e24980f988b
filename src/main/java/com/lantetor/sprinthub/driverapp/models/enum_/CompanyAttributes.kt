/*
 * Maps each company attribute to the string key kept in value.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class CompanyAttributes (val value: String) {
    LOGO("Logo"),
    PRIMARY("Primary"),
    PRIMARY_DARK("PrimaryDark"),
    ACCENT("Accent"),
    BASE_URL("BaseUrl")
}
