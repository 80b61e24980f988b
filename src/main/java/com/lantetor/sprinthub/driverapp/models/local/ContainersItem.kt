/*
 * Plain value holder describing one container type; every field is nullable, so any value may be
 * absent.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class ContainersItem(
    val id: Int?,
    val tenantId: Int?,
    val name: String?,
    val code: String?,
    val price: Int?,
    val color: String?,
    val inactive: Boolean?,
    val sortOrder: Int?,
    val size: Int?,
    val total: Int?
)
