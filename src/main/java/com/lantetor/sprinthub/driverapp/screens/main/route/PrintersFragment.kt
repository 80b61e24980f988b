/*
 * A dialog for finding Bluetooth printers through ZebraUtils and connecting to one. When attached
 * it registers itself with ZebraUtils as the listener. When its view is created it starts a search
 * if Bluetooth is on. Each onBTDiscover adds a printer and refreshes the list, and onBTDiscoverEnd
 * hides the loader and shows either the list or the empty state. Tapping a row disconnects any
 * printer already flagged as connected, then connects to the tapped one. Leaving through either
 * button or by cancelling calls close(), which removes the listener and runs the stored callback.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.PrinterItem
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.BluetoothUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.ZebraUtils
import com.lantetor.sprinthub.driverapp.views.adapters.PrinterAdapter

class PrintersFragment: BaseDialogFragment(), ZebraUtils.PrinterListener {
    companion object {
        const val TAG = "PrintersFragment"
        /**
         * Kept in the companion, so it outlives any one dialog instance. It is only replaced when
         * show() actually creates a new dialog.
         */
        var callback: (() -> Unit)? = null

        fun show(fragment: FragmentManager, cb : (() -> Unit)? = null) {
            // If a dialog with this tag is already in the manager, nothing happens, and the
            // earlier callback stays in place.
            if (fragment.findFragmentByTag(TAG) == null) {
                callback = cb
                val instance = PrintersFragment()
                instance.isCancelable = true
                instance.show(fragment.beginTransaction(), TAG)
            }
        }

        /**
         * Does not dismiss anything, so callers that close the dialog from a button also dismiss
         * it themselves.
         */
        fun close() {
            ZebraUtils.removeListener()
            Log.d(TAG, "Close fragment")
            callback?.invoke()
        }
    }

    private val printers = mutableListOf<PrinterItem>()
    private var adapter: PrinterAdapter? = null

    override fun onStart() {
        super.onStart()
        dialog?.let {
            setupTheme(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_printers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the adapter exists. Results arrive later through onBTDiscover, and
        // updateList reaches the adapter with a null-safe call.
        this.getList()

        adapter = PrinterAdapter(this.printers) { printer ->
            val title = printer.title
            writeLog("PrintersFragment", "Clicked " + printer.title)

            // Only the flags in this list are checked, so a printer connected elsewhere is not
            // disconnected here.
            val isConnected = this.printers.find { it.isConnected }
            if (isConnected != null) {
                /* Disconnect from previous printer */
                ZebraUtils.disconnect()
            }
            // The block runs on a successful connect. It sets the flag on the tapped item and
            // redraws every row.
            ZebraUtils.connect(printer.address, requireContext()) {
                showToast("$title is connected")
                writeLog("PrintersFragment", "$title is connected")
                printer.isConnected = true
                adapter?.notifyDataSetChanged()
            }
        }

        this.requireView().findViewById<RecyclerView>(R.id.printersList).also {
            it.adapter = adapter
        }

        this.requireView().findViewById<TextView>(R.id.closePrinterList).setOnClickListener {
            close()
            // Dismissing does not trigger onCancel, so close() is called first to unregister the
            // listener and fire the callback.
            dismissAllowingStateLoss()
        }

        this.requireView().findViewById<Button>(R.id.printersNextBtn).setOnClickListener {
            close()
            dismissAllowingStateLoss()
        }

        this.requireView().findViewById<TextView>(R.id.refreshPrinterList).setOnClickListener {
            getList()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ZebraUtils.setListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        ZebraUtils.removeListener()
    }

    /**
     * Reached on back press or an outside touch, which are allowed because show() sets
     * isCancelable to true.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        close()
    }

    private fun getList() {
        val isBLEnabled = BluetoothUtils.isEnabled()
        if (isBLEnabled) {
            this.searchPrinters()
        } else {
            this.showToast("Bluetooth is disabled")
            writeLog("PrintersFragment", "Bluetooth is disabled")
        }
    }

    private fun searchPrinters() {
        this.requireView().findViewById<LinearLayout>(R.id.printerLoader).visibility = View.VISIBLE
        this.requireView().findViewById<TextView>(R.id.loaderMessageTxt).text = "Searching for bluetooth printers..."
        ZebraUtils.searchPrinters(requireContext())
        this.requireView().findViewById<TextView>(R.id.printerListTitle).text = this.getString(R.string.searching_printers)
        // Clears the previous results so that a refresh shows only new discoveries. The adapter is
        // not notified here, so old rows remain on screen until the next updateList.
        printers.clear()
    }

    private fun updateList() {
        // onBTDiscover always adds a printer before calling this, so the empty branch can only be
        // reached from onBTDiscoverEnd.
        if (printers.isEmpty()) {
            this.requireView().findViewById<TextView>(R.id.printerNoFound).visibility = View.VISIBLE
            this.requireView().findViewById<RecyclerView>(R.id.printersList).visibility = View.GONE
            this.showToast("No printers discovered. Please make sure printer is discoverable")
        } else {
            this.requireView().findViewById<TextView>(R.id.printerNoFound).visibility = View.GONE
            this.requireView().findViewById<RecyclerView>(R.id.printersList).visibility = View.VISIBLE
        }
        adapter?.notifyDataSetChanged()
    }

    private fun setupTheme(dialog: Dialog) {
        // Called from onStart, when the dialog window and its views exist.
        largeScreen(dialog)

        val context = dialog.context
        ViewUtils.company(context, *arrayOf(
            dialog.findViewById<Button>(R.id.printersNextBtn),
            dialog.findViewById<RelativeLayout>(R.id.printerView),
        ))
    }

    /**
     * Replaces the searching title with the selecting title, then updateList picks between the
     * list and the empty state.
     */
    override fun onBTDiscoverEnd() {
        this.requireView().findViewById<LinearLayout>(R.id.printerLoader).visibility = View.GONE
        this.requireView().findViewById<TextView>(R.id.printerListTitle).text = this.getString(R.string.selecting_printers)
        this.updateList()
    }

    private fun displayList() {
        Log.d(TAG, ZebraUtils.getPrinterList().toString())
    }

    override fun onBTDiscover(printer: PrinterItem) {
        Log.d(TAG, "SUP")
        Log.d(TAG, printer.toString());
        this.printers.add(printer)
        this.updateList()
    }
}
