// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk.comm: Connection, ConnectionException, BluetoothConnection),
// which no registry serves. The printer is a device: open() marks the connection open (after the same address check
// Android makes), and every byte written is kept in BluetoothConnection.written, one buffer per printer MAC address
// (e.g. BluetoothConnection.written["AC:3F:A4:00:00:01"]?.toString("UTF-8") is the ZPL sent to that printer).
package com.zebra.sdk.comm

import android.bluetooth.BluetoothAdapter
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

class ConnectionException(message: String?) : Exception(message)

interface Connection {
    val isConnected: Boolean
    fun open()
    fun close()
    fun write(data: ByteArray)
}

class BluetoothConnection(private val macAddress: String) : Connection {
    override var isConnected = false
        private set

    override fun open() {
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) throw ConnectionException("Invalid Bluetooth address $macAddress")
        // No device is contacted, so an unreachable printer opens fine here, whereas the SDK's
        // open throws ConnectionException when it cannot connect.
        isConnected = true
    }

    override fun close() {
        isConnected = false
    }

    override fun write(data: ByteArray) {
        if (!isConnected) throw ConnectionException("The connection is not open")
        written.getOrPut(macAddress) { ByteArrayOutputStream() }.write(data)
    }

    companion object {
        /** Every byte written to any BluetoothConnection, per printer address, in write order. */
        @JvmField val written: MutableMap<String, ByteArrayOutputStream> = ConcurrentHashMap()
    }
}
