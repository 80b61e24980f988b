/*
 * Shows a list of printers in a RecyclerView. onCreateViewHolder inflates list_printer,
 * onBindViewHolder hands the printer at each position to ViewHolder.bind, and getItemCount uses
 * the list's size. Each row shows a connection icon, a title and a description, and a tap on its
 * toggle area passes that PrinterItem to the callback.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.PrinterItem

class PrinterAdapter(private val printers: List<PrinterItem>, private val callback: (printer: PrinterItem) -> Unit): RecyclerView.Adapter<PrinterAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.list_printer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val printer = printers[position]
        holder.bind(printer, callback)
    }

    override fun getItemCount(): Int {
        return printers.size
    }

    /**
     * Looks up its views once at creation, so binding only sets text and a listener.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val res: Resources = view.resources
        val toggle: View = view.findViewById<LinearLayout>(R.id.printerToggle)
        val icon: TextView = view.findViewById<TextView>(R.id.printerIcn)
        val title: TextView = view.findViewById<TextView>(R.id.printerTitle)
        val desc: TextView = view.findViewById<TextView>(R.id.printerDescription)

        fun bind(printer: PrinterItem, callback: (printer: PrinterItem) -> Unit) {
            // Only isConnected == true gives the check-circle icon; any other value shows the
            // empty circle.
            icon.text = when (printer.isConnected) {
                true -> res.getString(R.string.fa_check_circle)
                else -> res.getString(R.string.fa_circle_o)
            }

            title.text = printer.title
            desc.text = printer.description

            // Replaced on every bind, so a reused holder reports the printer it now shows and not
            // an earlier one.
            toggle.setOnClickListener {
                callback.invoke(printer)
            }
        }
    }
}
