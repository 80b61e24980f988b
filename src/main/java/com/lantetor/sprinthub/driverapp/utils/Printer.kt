/*
 * Declares what a printer backend must do: find printers, connect to one by address with an
 * optional callback, disconnect, and send raw bytes to print.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context

interface Printer {
    fun searchPrinters(context: Context)
    fun connect(address: String, context: Context, callback: (() -> Unit)? = null)
    fun disconnect()
    fun print(data: ByteArray)
}
