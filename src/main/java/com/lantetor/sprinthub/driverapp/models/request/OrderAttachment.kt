/*
 * Holds an attachment's file name and its data as a string.
 */
package com.lantetor.sprinthub.driverapp.models.request

data class OrderAttachment(
    val base64EncodedData: String,
    val fileName: String
)
