/*
 * Groups device OS, model, app code, integer app version and language fields.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class MobileClient(
    val osName: String,
    val osVersion: String,
    val deviceModel: String,
    val appCode: String,
    val appVersion: Int,
    val language: String
)
