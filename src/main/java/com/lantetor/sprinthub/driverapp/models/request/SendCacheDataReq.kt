/*
 * Plain request body with a single string field and no caching helper.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class SendCacheDataReq (
    val base64EncodedData: String
)
