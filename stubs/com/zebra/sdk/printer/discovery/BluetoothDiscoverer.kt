// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk.printer.discovery: BluetoothDiscoverer, DiscoveryHandler,
// DiscoveredPrinter), which no registry serves. findPrinters reports each Bluetooth device paired with Android's
// default adapter (in tests: Robolectric's ShadowBluetoothAdapter.setBondedDevices), then ends the discovery. Like the
// SDK, it returns at once and reports on the main thread (where Android delivers the Bluetooth discovery broadcasts).
package com.zebra.sdk.printer.discovery

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.Connection

interface DiscoveryHandler {
    fun foundPrinter(printer: DiscoveredPrinter?)
    fun discoveryFinished()
    fun discoveryError(message: String?)
}

class DiscoveredPrinter(@JvmField val address: String, val discoveryDataMap: Map<String, String>) {
    val connection: Connection get() = BluetoothConnection(address)
}

object BluetoothDiscoverer {
    @JvmStatic
    fun findPrinters(context: Context, handler: DiscoveryHandler) { Handler(Looper.getMainLooper()).post { report(handler) } }

    private fun report(handler: DiscoveryHandler) {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return handler.discoveryError("No Bluetooth adapter")
        try {
            // Only paired devices are reported here, whereas the SDK's discovery also scans for
            // unpaired devices in range.
            adapter.bondedDevices.orEmpty().forEach { device ->
                handler.foundPrinter(DiscoveredPrinter(device.address, device.name?.let { mapOf("FRIENDLY_NAME" to it) } ?: mapOf()))
            }
        } catch (e: SecurityException) {
            return handler.discoveryError(e.message)
        }
        handler.discoveryFinished()
    }
}
