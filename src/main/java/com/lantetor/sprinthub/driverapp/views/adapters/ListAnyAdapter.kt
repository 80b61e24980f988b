/*
 * Binds list rows for five unrelated item types, choosing the binding by the runtime type of the
 * item at each position. getView first lets ArrayAdapter inflate or reuse the row, then looks up
 * the views that type's layout holds, so each list must be built with a layout matching its items.
 * Colors are resolved once at construction, including the tenant primary color from
 * CompanyPreferences. Destination rows report taps through the isAccept callback. Order-type and
 * checklist totals are shown as tinted, disabled rows.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.OrderTypeItemTotal
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.OrderEnt
import com.lantetor.sprinthub.driverapp.models.response.GetMobileTenantThemesRes
import com.lantetor.sprinthub.driverapp.models.response.VehicleChecklistGroup
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences

/**
 * isAccept, when given, is called with the requested accept state, the row position and this
 * adapter. When it is null, taps on the destination toggle do nothing.
 */
class ListAnyAdapter(context: Context,
                     layoutResource: Int,
                     textViewResourceId: Int = 0,
                     private val values: List<Any>,
                     private val isAccept: ((Boolean, Int, ListAnyAdapter) -> Unit)? = null)
    : ArrayAdapter<Any>(context, layoutResource, textViewResourceId, values) {

    override fun getItem(position: Int): Any = values[position]

    private val black = context.resources.getColor(R.color.sd_black)

    private val white = context.resources.getColor(R.color.sd_white)

    private val green = context.resources.getColor(R.color.sd_green)

    /**
     * Despite its name this holds sd_primary, the same resource primary falls back to; it colors
     * declined destinations.
     */
    private val red = context.resources.getColor(R.color.sd_primary)

    private val gray = context.resources.getColor(R.color.sd_grey)

    private val factor: Float = context.resources.displayMetrics.density

    private val companyPref = CompanyPreferences.getInstance(context)

    /**
     * The tenant color string is parsed by Color.parseColor, which throws on a string it cannot
     * parse, so a bad stored value makes adapter construction fail. A null value uses sd_primary
     * instead.
     */
    private val primary = companyPref.primary?.let { Color.parseColor(it) }
        ?: context.resources.getColor(R.color.sd_primary)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val item = getItem(position)
        if (item is DestinationEnt) {
            val title = view.findViewById<TextView>(R.id.acceptDeclineTitle)
            val subtitle = view.findViewById<TextView>(R.id.acceptDeclineSubtitle)
            val toggle = view.findViewById<LinearLayout>(R.id.acceptDeclineToggle)
            val iconText = view.findViewById<TextView>(R.id.acceptDeclineIcn)
            val text = view.findViewById<TextView>(R.id.acceptDeclineTxt)
            if (item.isAccept) {
                iconText.text = context. getString(R.string.fa_check_circle)
                text.text = context. getString(R.string.accept)
                text.setTextColor(green)
                iconText.setTextColor(green)
            } else {
                iconText.text = context. getString(R.string.fa_circle_thin)
                text.text = context. getString(R.string.decline)
                text.setTextColor(red)
                iconText.setTextColor(red)
            }
            // The callback receives the toggled value, not the current one; the adapter does not
            // change item itself, so the caller must update it and refresh.
            toggle.setOnClickListener {
                isAccept?.invoke(!(item.isAccept), position, this)
            }
            // Falls back to the unnamed string when contact is null or getTitle yields null. The
            // subtitle below follows the same rule for a missing contact, address or address text.
            title.text = item.contact?. getTitle(context, context. getString(R.string.edition_antech))
                ?: context. getString(R.string.unnamed)
            subtitle.text = item.contact?.address?. getAllAddress(context)
                ?: context. getString(R.string.unnamed)
        } else if (item is OrderEnt) {
            val orderTxt = view.findViewById<TextView>(R.id.itemIdTxt)
            orderTxt.text = item.id.toString()
            // The id turns green when at least one tag is cleared; an order with no tags stays
            // white.
            val tag = item.orderTags.any { it.cleared }
            orderTxt.setTextColor(if (tag) green else white)
        } else if (item is GetMobileTenantThemesRes) {
            val image = view.findViewById<ImageView>(R.id.imageItem)
            val name = view.findViewById<TextView>(R.id.imageTxtItem)
            val size = (48 * factor).toInt()
            val options = RequestOptions().centerCrop().circleCrop()
            // Only the first theme entry whose attribute is Logo is used, and its value is read as
            // Base64 image data.
            val icon = item.mobileTheme.firstOrNull { it.attribute == "Logo" }
            val logo = icon?.value
            if (logo != null) {
                // Base64.decode throws on malformed input; the decoded bytes go to BitmapFactory
                // as an encoded image.
                val bytes = Base64.decode(logo, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                drawable.cornerRadius = 500f
                // The tenant logo is loaded at a fixed 192 px with no Glide crop. The fallback
                // below instead uses size, which is 48 scaled by density (144 px at 3.0), with
                // center and circle crop.
                val logoOptions = RequestOptions().override(192, 192)
                Glide.with(context).load(drawable).apply(logoOptions).into(image)
            } else {
                // No tenant logo: fall back to the bundled one
                Glide.with(context).load(context.resources.getDrawable(R.drawable.sprintdrive_image_logo))
                    .override(size, size).apply(options).into(image)
            }
            name.text = item.name
        } else if (item is OrderTypeItemTotal) {
            val orderTypeName = view.findViewById<TextView>(R.id.orderTypeName)
            val orderTypeBack = view.findViewById<FrameLayout>(R.id.orderTypeTotalView)
            val orderTypeTotal = view.findViewById<TextView>(R.id.orderTypeTotal)
            // SRC_ATOP tints only the drawn pixels of each background. The total badge is black at
            // alpha 108 of 255, about 42% opaque, over the primary-colored block.
            orderTypeBack.background. setColorFilter(primary, PorterDuff.Mode.SRC_ATOP)
            orderTypeTotal.background. setColorFilter(black, PorterDuff.Mode.SRC_ATOP)
            orderTypeTotal.background. setAlpha(108)
            orderTypeName.text = item.description
            orderTypeTotal.text = item.total.toString()
            // Disabling the row view marks these total rows as display only.
            view.isEnabled = false
        }
        else if (item is VehicleChecklistGroup) {
            val checklistTypeName = view.findViewById<TextView>(R.id.checklistTypeName)
            val checklistTypeTotalView = view.findViewById<FrameLayout>(R.id.checklistTypeTotalView)
            val checklistTypeTotal = view.findViewById<TextView>(R.id.checklistTypeTotal)
            // Same tinting as the order-type totals; the group itself supplies its title and total
            // text from context.
            checklistTypeTotalView.background. setColorFilter(primary, PorterDuff.Mode.SRC_ATOP)
            checklistTypeTotal.background. setColorFilter(black, PorterDuff.Mode.SRC_ATOP)
            checklistTypeTotal.background. setAlpha(108)
            checklistTypeName.text  = item.title(context)
            checklistTypeTotal.text = item.total(context)
            view.isEnabled = false
        }
        // Items of any other type keep only what ArrayAdapter bound, their toString text.
        return view
    }
}
