/*
 * Describes one printer by title, description and address; only the connection flag can change.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class PrinterItem(
    val title: String,
    val description: String,
    val address: String,
    var isConnected: Boolean
)
