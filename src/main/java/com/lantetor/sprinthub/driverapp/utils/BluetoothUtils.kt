/*
 * Process-wide Bluetooth helper for finding and talking to label printers through the Zebra SDK.
 * The companion object holds all the state: the default adapter, the printer list filled by
 * discovery, and the current connection and ZebraPrinter. findDevices clears printerList and
 * starts asynchronous discovery, whose handler appends each printer found. connectToZebraPrinter
 * opens a connection to a given address, detects the printer language and runs a callback before
 * closing it. testPrint sends a fixed ZPL label over that connection, but only when the detected
 * language is ZPL.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.ZebraPrinter
import com.zebra.sdk.printer.ZebraPrinterFactory
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveryHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

class BluetoothUtils {
    companion object {
        const val TAG = "BluetoothUtils"
        const val BT_ENABLE_REQUEST_CODE = 1126

        /**
         * Captured once when the class loads. It is null on devices without a Bluetooth adapter,
         * which makes isEnabled and hasBluetoothAdapter return false.
         */
        private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        /**
         * Copy-on-write because the discovery handler appends to it while other code may be
         * iterating it. Each findDevices call starts it empty.
         */
        val printerList: MutableList<DiscoveredPrinter> = CopyOnWriteArrayList()
        private var bluetoothDevice: BluetoothDevice? = null

        private var zebraPrinterConnection: BluetoothConnection? = null
        private var zebraPrinter: ZebraPrinter? = null

        fun isEnabled(): Boolean {
            return bluetoothAdapter?.isEnabled ?: false
        }

        fun hasBluetooth(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        }

        fun hasBluetoothAdapter(): Boolean {
            return bluetoothAdapter != null
        }

        fun enableBluetooth(activity: Activity, callback: (() -> Unit)? = null) {
            // The outcome of the enable request arrives in the activity's onActivityResult under
            // BT_ENABLE_REQUEST_CODE, and the callback is not run on this path. With no adapter,
            // null == false is false, so the callback runs at once.
            if (bluetoothAdapter?.isEnabled == false) {
                val enableBT = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity.startActivityForResult(enableBT, BT_ENABLE_REQUEST_CODE)
            } else {
                callback?.invoke()
            }
        }

        fun setDevice(device: BluetoothDevice?) {
            bluetoothAdapter?.cancelDiscovery()
            bluetoothDevice = device
        }

        fun findDevices(context: Context) {
            printerList.clear()
            Log.i(TAG, "discovery start")
            // The scope is not tied to any lifecycle, and results come back only through
            // zebraDiscoveryBlueToothHandler. A ConnectionException is printed and otherwise
            // dropped.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    BluetoothDiscoverer.findPrinters(context, zebraDiscoveryBlueToothHandler)
                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
            }
        }

        private val zebraDiscoveryBlueToothHandler = object : DiscoveryHandler {
            override fun foundPrinter(printer: DiscoveredPrinter?) {
                printer?.let {
                    printerList.add(it)
                    Log.d(TAG, it.toString())
                    Log.d(TAG, it.address)
                    Log.d(TAG, it.discoveryDataMap.toString())
                    Log.d(TAG, it.connection.isConnected.toString())
                }
            }

            override fun discoveryFinished() {
                Log.i(TAG, "discovery end")
            }

            override fun discoveryError(message: String?) {
                Log.e(TAG, message ?: "Error discover")
            }
        }

        fun connectToZebraPrinter(address: String, callback: (() -> Unit)? = null) {
            // Replaces the stored connection reference with a new one for this address.
            // zebraPrinter is set only after the open succeeds.
            zebraPrinterConnection = BluetoothConnection(address)
            try {
                zebraPrinterConnection?.open()

                if (zebraPrinterConnection?.isConnected == true) {
                    // The factory queries the open connection to learn the printer's control
                    // language, which getConfigLabel checks later. The callback runs while the
                    // connection is still open, before it is closed below.
                    zebraPrinter = ZebraPrinterFactory.getInstance(zebraPrinterConnection)
                    Log.i(TAG, zebraPrinter?.printerControlLanguage.toString())
                    callback?.invoke()
                    disconnectZebraPrinter()
                }
            } catch (e: ConnectionException) {
                e.printStackTrace()
                // Either failure clears zebraPrinter, so a later getConfigLabel returns null and
                // testPrint sends nothing.
                zebraPrinter = null
                disconnectZebraPrinter()
            } catch (e: ZebraPrinterLanguageUnknownException) {
                e.printStackTrace()
                zebraPrinter = null
                disconnectZebraPrinter()
            }
        }

        private fun disconnectZebraPrinter() {
            try {
                zebraPrinterConnection?.close()
            } catch (e: ConnectionException) {
                e.printStackTrace()
            }
        }

        fun testPrint() {
            try {
                // Writes only if getConfigLabel yields bytes. The finally block closes the
                // connection whether the write succeeds, throws or is skipped.
                getConfigLabel()?.let { label ->
                    zebraPrinterConnection?.write(label)
                }
            } catch (e: ConnectionException) {
                e.printStackTrace()
            } finally {
                disconnectZebraPrinter()
            }


        }

        private fun getConfigLabel(): ByteArray? {
            var configLabel: ByteArray? = null
            // A null zebraPrinter compares unequal to ZPL, so no label is built unless a
            // connection attempt detected a ZPL printer. The fixed script is returned as UTF-8
            // bytes.
            if (zebraPrinter?.printerControlLanguage == PrinterLanguage.ZPL) {
                configLabel = (
                        "^XA" +
                                " ^LL609" +
                                " ^FO0,184.5 ^CF0,200 ^FB406,1,0,C ^FD123\\&^FS" +
                                " ^FO0,384.5 ^CF0,40 ^FB406,1,0,C ^FDRN\\&^FS" +
                                " ^FO406,50^GB1,509,1^FS" +
                                " ^FO406,184.5 ^CF0,200 ^FB406,1,0,C ^FD123\\&^FS" +
                                " ^FO406,384.5 ^CF0,40 ^FB406,1,0,C ^FDSO\\&^FS" +
                                " ^XZ"
                        ).toByteArray(Charsets.UTF_8)
            }
            return configLabel
        }
    }
}
