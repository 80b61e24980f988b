/*
 * Carries an OS name, minimum version, version name and client code, each nullable.
 */
package com.lantetor.sprinthub.driverapp.models.local

data class MobileAppVersionsItem(

	val osName: String?,

	val minimumVersion: Int?,

	val versionName: String?,

	val clientCode: String?
)
