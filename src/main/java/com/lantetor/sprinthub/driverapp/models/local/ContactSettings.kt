/*
 * Code and value pair for one contact setting; both may be null.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class ContactSettings (
    val code: String?,
    val value: String?
)
