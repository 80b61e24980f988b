package com.lantetor.sprinthub.driverapp.models.local

/**
 * Holds only the company name shown as a contact title.
 */
data class CompanyEmb(
    val name: String
)
