/*
 * Holds a tenant name, a tenancy name and a reassignable list of mobile themes.
 */
package com.lantetor.sprinthub.driverapp.models.response

data class GetMobileTenantThemesRes(
        var mobileTheme: List<MobileTheme>,
        val name: String,
        val tenancyName: String
)
