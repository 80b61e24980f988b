/*
 * Discovers Zebra printers over Bluetooth, opens a connection to one by address and sends it a
 * fixed ZPL test label, with all state kept in a companion object. Discovery runs on an IO
 * coroutine and fills printerList through the handler. Connecting opens a BluetoothConnection,
 * resolves a ZebraPrinter for its control language, runs the caller's callback and then closes the
 * connection. The connection and printer live in companion fields, so testPrint only reaches an
 * open link when it is called from inside the connectToZebraPrinter callback.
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
import com.zebra.sdk.comm.Connection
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

class PrinterUtils {
    companion object{
        const val TAG = "BluetoothUtils"
        const val BT_ENABLE_REQUEST_CODE = 1126

        /**
         * Null on hardware without a Bluetooth adapter, which hasBluetoothAdapter reports;
         * enableBluetooth and setDevice guard against it.
         */
        private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        private var zebraPrinterConnection: BluetoothConnection? = null
        private var zebraPrinter:ZebraPrinter? = null
        /**
         * A CopyOnWriteArrayList lets the discovery handler append from a background thread while
         * UI code iterates the list without a ConcurrentModificationException.
         */
        val printerList: MutableList<DiscoveredPrinter> = CopyOnWriteArrayList()

        /**
         * Set to true only by enableBluetooth's else branch, which is taken both when Bluetooth is
         * already on and when there is no adapter; nothing here resets it.
         */
        var isEnabled = false

        fun hasBluetooth(context: Context): Boolean {
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        }

        fun hasBluetoothAdapter(): Boolean{
            return bluetoothAdapter != null
        }

        /**
         * If Bluetooth is off, the system dialog asks the user to turn it on. The outcome arrives
         * in the activity's onActivityResult under BT_ENABLE_REQUEST_CODE, and callback is not run
         * on that path.
         */
        fun enableBluetooth(activity: Activity, callback: (() -> Unit)? = null){
            if (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled) {
                val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity.startActivityForResult(enableBTIntent, BT_ENABLE_REQUEST_CODE)
            } else {
                isEnabled = true
                callback?.invoke()
            }
        }

        private var bluetoothDevice: BluetoothDevice? = null
        fun setDevice(device: BluetoothDevice?) {
            // Any running adapter discovery is cancelled before the chosen device is stored.
            bluetoothAdapter?.cancelDiscovery()
            bluetoothDevice = device
        }

        private val zebraDiscoveryBlueToothHandler = object: DiscoveryHandler {
            override fun foundPrinter(printer: DiscoveredPrinter?) {
                if (printer != null) {
                    // Each found printer is appended as reported; findDevices clears the list
                    // first, so it holds only the latest scan's results.
                    printerList.add(printer)
                    Log.d(TAG, printer.toString())
                    Log.d(TAG, printer.address)
                    Log.d(TAG, printer.discoveryDataMap.toString())
                    val connection: Connection = printer.connection
                    Log.d(TAG, connection.isConnected.toString())
                }
            }

            override fun discoveryFinished() {
                Log.i(TAG, "discovery end")
            }

            override fun discoveryError(message: String?) {
                message?.let { Log.e(TAG, it) }?:run{
                    Log.e(TAG, "Error discover")
                }
            }
        }

        fun findDevices(context: Context){
            // The list is cleared before the scan starts so results from an earlier scan are not
            // mixed in.
            printerList.clear()
            Log.i(TAG, "discovery start")
            // Discovery starts on an IO-dispatcher coroutine, so findDevices returns immediately
            // and results come only through the handler callbacks. Only ConnectionException is
            // caught.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    BluetoothDiscoverer.findPrinters(context, zebraDiscoveryBlueToothHandler)
                } catch (e: ConnectionException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Opens the connection on the calling thread. If the link opens, the printer's language is
         * resolved, callback runs while the connection is still open, and then the connection is
         * closed; if isConnected is false, nothing else happens.
         */
        fun connectToZebraPrinter(address: String, callback: (() -> Unit)? = null){
            zebraPrinterConnection = BluetoothConnection(address)
            try {
                zebraPrinterConnection?.open()
                if (zebraPrinterConnection?.isConnected == true) {
                    // getInstance queries the printer to pick its control language; an
                    // unrecognised one throws ZebraPrinterLanguageUnknownException, which is
                    // handled below.
                    zebraPrinter = ZebraPrinterFactory.getInstance(zebraPrinterConnection)
                    Log.i(TAG, zebraPrinter?.printerControlLanguage.toString())
                    callback?.invoke()
                    disconnectZebraPrinter()
                }
            } catch (e: ConnectionException) {
                e.printStackTrace()
                // Clearing the printer makes getConfigLabel return null, so a later testPrint
                // sends nothing.
                zebraPrinter = null
                disconnectZebraPrinter()
            } catch (e: ZebraPrinterLanguageUnknownException) {
                e.printStackTrace()
                zebraPrinter = null
                disconnectZebraPrinter()
            }
        }

        private fun disconnectZebraPrinter(){
            try {
                zebraPrinterConnection?.close()
            } catch (e: ConnectionException) {
                e.printStackTrace()
            }
        }

        /**
         * Writes the label over the stored connection and closes it in finally, whether the write
         * succeeded, failed or was skipped because no label was built.
         */
        fun testPrint(){
            try {
                val printerConfigLabel = getConfigLabel()
                printerConfigLabel?.let {
                    zebraPrinterConnection?.write(it)
                }
            }catch (e: ConnectionException){
                e.printStackTrace()
            }finally {
                disconnectZebraPrinter()
            }
        }

        /**
         * Returns the fixed ZPL label bytes only when the resolved language is ZPL; for any other
         * language, or with no printer, it returns null.
         */
        private fun getConfigLabel(): ByteArray? {
            var configLabel: ByteArray? = null
            val printerLanguage: PrinterLanguage? = zebraPrinter?.printerControlLanguage
            if (printerLanguage == PrinterLanguage.ZPL) {
                configLabel = "^XA ^LL609 ^FO0,184.5 ^CF0,200 ^FB406,1,0,C ^FD123\\&^FS ^FO0,384.5 ^CF0,40 ^FB406,1,0,C ^FDRN\\&^FS ^FO406,50^GB1,509,1^FS ^FO406,184.5 ^CF0,200 ^FB406,1,0,C ^FD123\\&^FS ^FO406,384.5 ^CF0,40 ^FB406,1,0,C ^FDSO\\&^FS ^XZ".toByteArray(Charsets.UTF_8)
            }
            return configLabel
        }
    }
}
