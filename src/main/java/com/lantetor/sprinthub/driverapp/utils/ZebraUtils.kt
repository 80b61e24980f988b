/*
 * Drives a Zebra label printer over Bluetooth through one shared companion object that implements
 * Printer. searchPrinters clears the shared printer list and starts the SDK's Bluetooth discovery.
 * The discovery handler adds each found printer to that list and passes it, and the end of
 * discovery, to the one registered PrinterListener. connect opens a BluetoothConnection, builds a
 * ZebraPrinter from it and switches the printer to ZPL when it reports another language. print
 * then writes raw bytes over that same connection, so it relies on connect having opened it;
 * connection failures are printed and end in disconnect.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

import com.lantetor.sprinthub.driverapp.models.shared.PrinterItem
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.PrinterLanguage
import com.zebra.sdk.printer.SGD
import com.zebra.sdk.printer.ZebraPrinter
import com.zebra.sdk.printer.ZebraPrinterFactory
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveryHandler

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ZebraUtils {

    /**
     * All state lives in this companion, so every caller shares one connection, one printer, one
     * listener and one discovery list.
     */
    companion object : Printer {

        var isEnabled = false
        const val TAG = "ZebraUtils"
        const val BT_ENABLE_REQUEST_CODE = 1126
        private var bluetoothDevice: BluetoothDevice? = null
        /**
         * Horizontal ZPL label: route and sort order fill two 416-dot-wide halves split by a
         * vertical line. This object never substitutes the [route] and [sort_order] tokens itself.
         */
        const val routeAndSortOrderHorizontalPrintData =
            "^XA ^LL609 ^LH0,50 ^FO0,184.5 ^CF0,200 ^FB416,1,0,C ^FD[route]\\&^FS ^FO0,384.5 ^CF0,40 ^FB416,1,0,C ^FDRN\\&^FS ^FO416,50^GB1,509,1^FS ^FO416,184.5 ^CF0,200 ^FB416,1,0,C ^FD[sort_order]\\&^FS ^FO416,384.5 ^CF0,40 ^FB416,1,0,C ^FDSO\\&^FS ^XZ"
        /**
         * Vertical variant of the same label, with route stacked above sort order and a horizontal
         * rule between them.
         */
        const val routeAndSortOrderVerticalPrintData =
            "^XA^LL812  ^LH0,50 ^FW^FO30,90 ^CF0,200 ^FB772,1,0,C ^FD[route]\\&^FS^FO30,290 ^CF0,40^FB772,1,0,C ^FDRN\\&^FS^FO50,406^GB732,1,1^FS^FO30,496 ^CF0,200^FB772,1,0,C ^FD[sort_order]\\&^FS^FO30,696 ^CF0,40 ^FB772,1,0,C ^FDSO\\&^FS^XZ"
        private var zebraPrinter: ZebraPrinter? = null
        private var zebraPrinterConnection: BluetoothConnection? = null
        private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        /**
         * Only one listener is held; setListener replaces any earlier one.
         */
        private var mListener: PrinterListener? = null
        private val printerList = mutableListOf<PrinterItem>()

        /**
         * Returns the live mutable list, so its contents change while discovery runs and are
         * cleared on the next search.
         */
        fun getPrinterList() = printerList

        fun getZebraPrinter(): ZebraPrinter? = zebraPrinter

        fun setZebraPrinter(printer: ZebraPrinter?) {
            zebraPrinter = printer
        }

        fun setListener(listener: PrinterListener) {
            Log.d(TAG, "Listener addded")
            this.mListener = listener
        }

        fun removeListener() {
            this.mListener = null
        }

        override fun searchPrinters(context: Context) {
            // Clearing first keeps a repeated search from carrying over earlier results, but
            // foundPrinter does no duplicate check within a run.
            printerList.clear()
            Log.i(TAG, "discovery start")
            // findPrinters is started on an IO coroutine; the SDK reports found printers and the
            // end of discovery on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    BluetoothDiscoverer.findPrinters(context, zebraDiscoveryBlueToothHandler)
                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
            }
        }

        override fun connect(
            address: String, context: Context, callback: (() -> Unit)?,
        ) {
            // Each call replaces the stored connection, which print and disconnect then use.
            zebraPrinterConnection = BluetoothConnection(address)

            try {
                zebraPrinterConnection?.open()
                // If open returns without an exception but the connection reports not connected,
                // no printer is set and the callback is skipped.
                if (zebraPrinterConnection?.isConnected == true) {
                    zebraPrinter = ZebraPrinterFactory.getInstance(zebraPrinterConnection)

                    val pl: PrinterLanguage? = zebraPrinter?.printerControlLanguage

                    Logger.getInstance(context).invoke(TAG, "Printer language: $pl")

                    // The printer must use ZPL for the label templates above
                    if (pl.toString().lowercase(Locale.getDefault()) != "zpl") {
                        SGD.SET("device.languages", "zpl", zebraPrinterConnection)
                        Logger.getInstance(context).invoke(TAG, "Changing to zpl")
                    }
                    // Runs only for a connected printer, after any language switch has been sent.
                    callback?.invoke()
                }
            } catch (e: ConnectionException) {
                // Clearing the printer makes getZebraPrinter return null after a failed connect,
                // and the half-opened connection is closed.
                e.printStackTrace()
                zebraPrinter = null
                disconnect()
            } catch (e: ZebraPrinterLanguageUnknownException) {
                e.printStackTrace()
                zebraPrinter = null
                disconnect()
            }
        }

        override fun print(data: ByteArray) {
            try {
                // Does nothing if connect never ran; a write failure closes the connection but
                // leaves zebraPrinter set.
                zebraPrinterConnection?.write(data)
            } catch (e: ConnectionException) {
                e.printStackTrace()
                disconnect()
            }
        }

        override fun disconnect() {
            try {
                // Close errors are only printed; the connection field keeps its old object.
                zebraPrinterConnection?.close()
            } catch (e: ConnectionException) {
                e.printStackTrace()
            }
        }

        private val zebraDiscoveryBlueToothHandler = object : DiscoveryHandler {
            override fun foundPrinter(printer: DiscoveredPrinter?) {
                if (printer != null) {
                    Log.d(TAG, printer.toString())
                    Log.d(TAG, printer.address)
                    Log.d(TAG, printer.discoveryDataMap.toString())
                    Log.d(TAG, printer.connection.isConnected.toString())
                    // The name comes from the FRIENDLY_NAME discovery entry, falling back to
                    // "Unknown", and the address fills both the second and third fields.
                    val printerIte = PrinterItem(
                        printer.discoveryDataMap["FRIENDLY_NAME"] ?: "Unknown",
                        printer.address, printer.address, printer.connection.isConnected
                    )
                    printerList.add(printerIte)
                    mListener?.onBTDiscover(printerIte)
                }
            }

            override fun discoveryFinished() {
                mListener?.onBTDiscoverEnd()
                Log.i(TAG, "discovery end")
            }

            // An error is reported to the listener with the same end signal as a normal finish, so
            // the listener cannot tell the two apart.
            override fun discoveryError(message: String?) {
                mListener?.onBTDiscoverEnd()
                Log.e(TAG, message ?: "Error discover")
            }
        }
    }

    /**
     * Receives each printer as it is found, then one end call whether discovery finished or
     * failed.
     */
    interface PrinterListener {
        fun onBTDiscover(printer: PrinterItem)
        fun onBTDiscoverEnd()
    }
}
