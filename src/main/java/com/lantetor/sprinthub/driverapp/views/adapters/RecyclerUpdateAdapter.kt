/*
 * Shows one order as a collapsible list, with a header row at position 0 and, while expanded, one
 * row per order package after it. The isExpanded property drives getItemCount and tells
 * RecyclerView which rows were inserted or removed, so toggling it is the only way rows appear or
 * vanish. getItemViewType picks the holder type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder hands the constructor flags and callback to the holder. The order's package
 * list is read on every count and bind, so its size must not change without a matching notify
 * call.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import kotlin.properties.Delegates
import android.view.View

class RecyclerUpdateAdapter(
    private val context: Context,
    private val value: OrderEnt,
    private val handOffItemList: Int? = null,
    private val isSubmit: Boolean = false,
    private val isDelivery: Boolean? = false,
    private val showQuantity: Boolean = false,
    private val callback: (
      (
        isEdit: Boolean,
        item: OrderPackagesEnt,
        amount: Int
      ) -> Unit
    )? = null) : RecyclerView.Adapter<RecyclerUpdateViewHolder>() {

    companion object {
        private val IC_EXPANDED_ROTATION_DEG = 0f
        private val IC_COLLAPSED_ROTATION_DEG = 180f
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_HEADER = 2
    }

    /**
     * The observer runs after the new value is stored, so getItemCount already returns the new
     * count when the notify calls fire. A repeated value returns early and sends nothing. For
     * example, collapsing an order with 3 packages sends notifyItemRangeRemoved(1, 3), and the
     * count drops from 4 to 1. Position 0 is always rebound so the header can redraw its chevron
     * and subtitle.
     */
    var isExpanded  by Delegates.observable(true) { _, old, new ->
        if (old == new) return@observable
        if (new)      {
            notifyItemRangeInserted(
                    /* positionStart = */ 1,
                    /* itemCount = */ value.orderPackages.size
            )
            notifyItemChanged(/* position = */ 0)
        }
        else          {
            notifyItemRangeRemoved(
                    /* positionStart = */ 1,
                    /* itemCount = */ value.orderPackages.size
            )
            notifyItemChanged(/* position = */ 0)
        }
    }

    /**
     * Flips isExpanded, which sends the row notifications through the observer above.
     */
    private val onHeaderClickListener: View.OnClickListener = View.OnClickListener {
        isExpanded = !isExpanded
    }

    fun expand() {
        isExpanded = true
    }
    fun collapse() {
        isExpanded = false
    }

    override fun getItemCount(): Int {
        // The header row is always counted, so the count is never 0, even for an order with no
        // packages.
        return if (isExpanded)  1 + value.orderPackages.size else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerUpdateViewHolder {
        val inflater  = LayoutInflater.from(
                /* context = */ parent.context
        )
        // Any view type other than the header gets the package row layout.
        return if (viewType != VIEW_TYPE_HEADER) {
                val view = inflater.inflate(
                        /* resource = */ R.layout.list_child_item_update,
                        /* root = */ parent,
                        /* attachToRoot = */ false
                )
                RecyclerUpdateViewHolder.ItemVH(view)
            }
            else             {
                // A non-null handOffItemList is used as the header's layout resource in place of
                // the default group layout.
                val   view    = inflater.inflate(
                        /* resource = */ handOffItemList ?: R.layout.list_group_item_update,
                        /* root = */ parent,
                        /* attachToRoot = */ false
                )
                RecyclerUpdateViewHolder.HeaderVH(view)
            }
    }

    // Called by RecyclerView to display the data at the specified position. This method should
    // update the contents of the ViewHolder.itemView to reflect the item at the given position.
    override fun onBindViewHolder(holder: RecyclerUpdateViewHolder, position: Int) {
        // Package rows are shifted by one because the header takes position 0, so adapter position
        // 1 binds orderPackages[0].
        when (holder)               {
            is RecyclerUpdateViewHolder.ItemVH   -> holder.bind(
                    /* context = */ context,
                    /* item = */ value.orderPackages[position - 1],
                    /* handOffItemList = */ handOffItemList,
                    /* isSubmit = */ isSubmit,
                    /* isDelivery = */ isDelivery,
                    /* showQuantity = */ showQuantity,
                    callback
            )
            is RecyclerUpdateViewHolder.HeaderVH -> holder.bind(
                    /* context = */ context,
                    /* handOffList? */ handOffItemList != null,
                    /* item = */ value,
                    /* isExpanded = */ isExpanded,
                    /* isSubmit = */ isSubmit
            )
            else                          -> {} // no-op
        }
    }

    // The header sits at position 0, the package items follow it.
    // The returned type decides which ViewHolder onCreateViewHolder creates.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
    }
}
