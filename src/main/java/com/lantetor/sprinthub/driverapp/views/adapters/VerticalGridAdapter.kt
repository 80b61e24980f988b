/*
 * Adapts a ListAnyAdapter to RecyclerView. View holders inflate the given layout. Binding hands
 * the recycled item view to ListAnyAdapter.getView, which fills it in place. Both adapters read
 * the same values list, so positions and the item count agree.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.models.enum_.OrderTypeItemTotal

/**
 * Order type totals in a RecyclerView (row or grid); each row is bound by ListAnyAdapter's
 * OrderTypeItemTotal branch.
 */
class VerticalGridAdapter(
    context: Context,
    private val layout: Int,
    textViewId: Int,
    private val values: List<OrderTypeItemTotal>
) : RecyclerView.Adapter<VerticalGridAdapter.OrderTypeView>() {

    /**
     * Built once with the same layout and values, then reused for every bind.
     */
    private val rows = ListAnyAdapter(context, layout, textViewId, values)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OrderTypeView(parent, LayoutInflater.from(parent.context).inflate(layout, parent, false))

    override fun onBindViewHolder(holder: OrderTypeView, position: Int) {
        // The returned view is ignored; the holder's own view is the one filled.
        rows.getView(position, holder.itemView, holder.parent)
    }

    override fun getItemCount() = values.size

    /**
     * Keeps the parent so that binding can pass it on to getView.
     */
    class OrderTypeView(val parent: ViewGroup, itemView: View) : RecyclerView.ViewHolder(itemView)
}
