// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk.printer: ZebraPrinter, ZebraPrinterFactory, PrinterLanguage,
// ZebraPrinterLanguageUnknownException, SGD), which no registry serves. The stand-in printer on an open connection
// speaks ZPL; SGD.SET sends the Set-Get-Do command to the connection, so it lands in BluetoothConnection.written.
package com.zebra.sdk.printer

import com.zebra.sdk.comm.Connection
import com.zebra.sdk.comm.ConnectionException

enum class PrinterLanguage { ZPL, CPCL, LINE_PRINT }

class ZebraPrinterLanguageUnknownException : Exception()

interface ZebraPrinter {
    val printerControlLanguage: PrinterLanguage
}

object ZebraPrinterFactory {
    @JvmStatic
    fun getInstance(connection: Connection?): ZebraPrinter {
        if (connection?.isConnected != true) throw ConnectionException("The connection is not open")
        // The SDK queries the printer for its language, but this one always answers ZPL without
        // reading the connection.
        return object : ZebraPrinter {
            override val printerControlLanguage = PrinterLanguage.ZPL
        }
    }
}

object SGD {
    @JvmStatic
    fun SET(setting: String, value: String, connection: Connection?) {
        connection!!.write("! U1 setvar \"$setting\" \"$value\"\r\n".toByteArray(Charsets.UTF_8))
    }
}
