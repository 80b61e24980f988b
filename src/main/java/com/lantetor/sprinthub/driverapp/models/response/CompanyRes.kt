/*
 * Maps a response company to its embedded local form, yielding null when the name is missing.
 */
package com.lantetor.sprinthub.driverapp.models.response

import com.lantetor.sprinthub.driverapp.models.local.CompanyEmb

data class CompanyRes(
    val name: String?
) {
    fun toCompanyEmb(): CompanyEmb? {
        if (name != null) {
            return CompanyEmb(
                name = name
            )
        }

        return null
    }
}
