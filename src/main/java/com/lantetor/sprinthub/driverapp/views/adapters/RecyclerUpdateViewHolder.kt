/*
 * Holds the two row holders used by the order adapter. HeaderVH shows the contact title, a package
 * summary and a chevron, and tints the row pink when a submit still has undelivered packages.
 * ItemVH shows one package's name and quantities and colours its check icon. When a callback is
 * given, ItemVH wires the edit, delete and check buttons to it as (isEdit, package, amount). Both
 * bind methods reset every view they touch, because RecyclerView reuses holders across positions.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderPackagesEnt
import com.lantetor.sprinthub.driverapp.views.FontAwesome

/**
 * Sealed, so the adapter's when can tell the two row kinds apart by type alone.
 */
sealed class RecyclerUpdateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)          {
  class HeaderVH(itemView: View) : RecyclerUpdateViewHolder(itemView) {
    val title: TextView = itemView.findViewById(
      /* viewId = */ R.id.groupUpdateItemTitle
    )
    val subtitle: TextView = itemView.findViewById(
      /* viewId = */ R.id.groupUpdateItemSubtitle
    )
    /**
     * Nullable because the inflated header layout may lack this view, so later writes go through
     * safe calls.
     */
    val toggle: TextView? = itemView.findViewById(
      /* viewId = */ R.id.groupItemToggle
    )
    
    fun bind(
      context: Context,
      isHandOff: Boolean,
      item: OrderEnt,
      isExpanded: Boolean,
      isSubmit: Boolean = false
    ) {
      val bgPinkColor = context.resources.getColor(R.color.sd_lightest_red)
      val bgWhiteColor = context.resources.getColor(R.color.sd_white)
      
      // Package string without total for a hand-off list
      val packagesStr = if (isHandOff) item.getPackagesStrNoTotal(context)
      else item.getPackagesStr(context)
      val contact = item.contact
      // With no contact the title falls back to the unnamed string. Otherwise getTitle receives a
      // default string to use.
      val dropoffTitle =                       // contact name
        contact?.getTitle(
          /* context = */ context,
          /* default = */ context.getString(R.string.edition_antech)
        ) ?: context.getString(R.string.unnamed)
      
      title.text = dropoffTitle
      subtitle.text =                          // packages summary
        packagesStr
      
      // hide the packages subtitle when expanded with packages,
      // or for a hand-off list
      subtitle.visibility  =
        if ((isExpanded && packagesStr != context.getString(R.string.none_big)) || isHandOff)
          // The subtitle is hidden when the list is expanded and the summary is not the none_big
          // text, and always for a hand-off list. A collapsed normal header, or an expanded one
          // with no packages, keeps it visible.
          View.GONE
        else View.VISIBLE
      
      // Pink only during submit when some package has quantity above 0 and no delivery quantity
      // yet. For example, a package with quantity 2 and deliveryQuantity null turns the row pink,
      // while one with quantity 0 does not.
      if (isSubmit && item.orderPackages.any { pkg ->
          pkg.quantity > 0 && pkg.deliveryQuantity == null
        }) itemView.setBackgroundColor(bgPinkColor)
      else itemView.setBackgroundColor(bgWhiteColor)
      // chevron indicates item expansion
      if (isExpanded) toggle?.text = context.getString(R.string.fa_chevron_up)
      else toggle?.text = context.getString(R.string.fa_chevron_down)
    }
  }
  
  class ItemVH(itemView: View) : RecyclerUpdateViewHolder(itemView) {
    val name: TextView = itemView.findViewById(
      /* viewId = */ R.id.childUpdateItemTxt
    )
    private val currQty: TextView = itemView.findViewById(
      /* viewId = */ R.id.childUpdateItemCurrQtyTxt
    )
    private val newQty: TextView = itemView.findViewById(
      /* viewId = */ R.id.childUpdateItemNewQtyTxt
    )
    val delete: FontAwesome = itemView.findViewById(
      /* viewId = */ R.id.childUpdateItemEdit
    )
    private val edit: FontAwesome = itemView.findViewById(
        /* viewId = */ R.id.childUpdateItemCopy
    )
    val check: FontAwesome = itemView.findViewById(
        /* viewId = */ R.id.childCheckItemCopy
    )
    
    fun bind(
      context: Context,
      item: OrderPackagesEnt,
      handOffItemList: Int? = null,
      isSubmit: Boolean = false,
      isDelivery: Boolean? = false,
      showQuantity: Boolean = false,
      callback: ( // edit, delete or check event
        (
          isEdit: Boolean,
          orderPackage: OrderPackagesEnt,
          amount: Int
        ) -> Unit
      )? = null,
    ) {
      // Hand-off mode is inferred solely from a header layout id being supplied.
      val isHandOff = handOffItemList != null
      val sdGreen = context.resources.getColor(R.color.sd_green)
      val sdGrey = context.resources.getColor(R.color.sd_darker_grey)
      val sdPink = context.resources.getColor(R.color.sd_light_red)
      
      // case: dropoff item list
      if (callback != null && isDelivery == true)    {
        // In delivery mode with a callback, only the text row is shown. Hand-off rows prefix the
        // quantity, and others use the package's own summary string.
        name.text =                                            // <quantity OPT> <name>
          if (isHandOff) "${item.quantity} ${item.packageDetails.name}"
          else item.getPackagesStr(context)
        currQty.visibility = View.GONE
        newQty.visibility = View.GONE
      }
      else                                                    {
        name.text = item.packageDetails.name
        currQty.visibility = View.VISIBLE

        if (showQuantity)   {
          currQty.text = item.quantity.toString()
          currQty.visibility = View.VISIBLE
          // An update counts only when a delivery quantity exists and differs. For example,
          // quantity 5 with delivery 3 shows "3" and strikes through "5", while delivery 5 shows
          // no new quantity.
          val hasUpdate = item.deliveryQuantity != null && item.deliveryQuantity != item.quantity
          if (hasUpdate) {
            newQty.text = item.deliveryQuantity.toString()
            newQty.visibility = View.VISIBLE
            currQty.setPaintFlags(edit.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
          }
          else             {
            // The strike-through bit must be cleared here, because a recycled holder may still
            // carry it from an earlier row.
            newQty.visibility = View.GONE
            // removes [strikethrough]
            currQty.setPaintFlags(
              /* flags = */ edit.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            )
          }
        }
        else                {
          // Without showQuantity, the current-quantity field shows the recorded delivery quantity,
          // or hides when none is recorded.
          currQty.visibility =                       // delivery quantity, if set
            item.deliveryQuantity?.let { prevQty ->
              currQty.text = prevQty.toString()
              View.VISIBLE
            } ?: View.GONE
          newQty.visibility = View.GONE              // hide new quantity
        }
      }
      
      // check colour: green when delivered with a quantity,
      // pink for an outstanding item on submit, grey otherwise
      val deliveryQuantity = item.deliveryQuantity
      // A recorded delivery is green if the package quantity is positive, otherwise grey. Quantity
      // 0 with delivery 0 stays grey.
      if (deliveryQuantity != null) {
        if (item.quantity > 0) {
          check.setTextColor(sdGreen)
        } else check.setTextColor(sdGrey)
      }
      // not delivered but submitting
      else if (isSubmit && item.quantity > 0) {
        check.setTextColor(sdPink)
      }
      else check.setTextColor(sdGrey)
      
      // set button events on the item.
      if (callback != null) {
        edit.visibility = View.VISIBLE
        // Delivery mode swaps the delete button for the check button.
        delete.visibility = if (isDelivery == true) View.GONE else View.VISIBLE
        check.visibility = if (isDelivery == true) View.VISIBLE else View.GONE
        // Listeners are reassigned on every bind so they capture the current item after recycling.
        // Check reports the full quantity, delete reports 0, and edit sets isEdit to true with
        // amount 0.
        check.setOnClickListener {
          callback(false, item, item.quantity)
        }
        delete.setOnClickListener {
          callback(false, item, 0)
        }
        edit.setOnClickListener {
          callback(true, item, 0)
        }
      }
      else {
        // Without a callback, all three buttons are hidden, and their old listeners stay attached
        // but cannot be tapped.
        delete.visibility = View.GONE
        edit.visibility = View.GONE
        check.visibility = View.GONE
      }
    }
  }
}
