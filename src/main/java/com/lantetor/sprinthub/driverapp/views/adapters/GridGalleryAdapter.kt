/*
 * Binds a grid of GallerySelector cells. getView lets ArrayAdapter inflate or reuse the cell, then
 * sets its image, selection icon, signature badge and attachment tile from the item at that
 * position. The last position in values is the attachment tile and skips all item binding.
 * getLayoutSign sizes the signature badge by scaling fixed values with the screen density.
 * Selection state is read across the whole list, so a change to any item's oneItemSelected needs
 * the grid redrawn before every cell's icon is current.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import com.lantetor.sprinthub.driverapp.utils.ImageDisplay
import com.lantetor.sprinthub.driverapp.views.FontAwesome

class GridGalleryAdapter(context: Context,
                         private val layoutResource: Int,
                         private val textViewResourceId: Int = 0,
                         private val values: ArrayList<GallerySelector>)
    : ArrayAdapter<GallerySelector>(context, layoutResource, textViewResourceId, values) {

    /**
     * Screen density, which getLayoutSign uses to turn its sizes into pixels; at 2.0 a size of 24
     * becomes 48 px.
     */
    private val factor: Float = context.resources.displayMetrics.density


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val gallery = getItem(position)
        val image = view.findViewById<ImageView>(R.id.itemImageImg)
        val icn = view.findViewById<FontAwesome>(R.id.itemImageIcn)
        val path = view.findViewById<TextView>(R.id.itemImagePath)
        val sign = view.findViewById<FrameLayout>(R.id.itemSignIcn)
        val imageBlockLayout = view.findViewById<FrameLayout>(R.id.itemImageViewBlock)
        val attachBlock = view.findViewById<FontAwesome>(R.id.itemAttachmentViewBlock)

        // The last cell only shows the attachment tile
        if (position == values.lastIndex) {
            imageBlockLayout.visibility = View.INVISIBLE
            attachBlock.visibility = View.VISIBLE
        }
        else {
            path.text = gallery.pathName
            if (gallery.isSelectFromDevice) {
                attachBlock.text = context.getString(R.string.fa_image)
                attachBlock.visibility = View.VISIBLE
                imageBlockLayout.visibility = View.INVISIBLE
            } else {
                attachBlock.visibility = View.INVISIBLE
                imageBlockLayout.visibility = View.VISIBLE
            }
            sign.visibility = if (gallery.isSignature) {
                sign.layoutParams = getLayoutSign(gallery, image)
                View.VISIBLE
            } else View.GONE

            // The selection circle shows on every cell once any item in the list is selected. The
            // exception is a cell whose item equals a GallerySelector built with only isSignature
            // = true. With nothing selected anywhere, the circle stays hidden.
            icn.visibility = if (values.any { it.oneItemSelected }
                    && gallery != GallerySelector(isSignature = true)) View.VISIBLE
                else View.INVISIBLE

            icn.text = if (gallery.oneItemSelected) {
                icn.setTextColor(context.resources.getColor(R.color.sd_green))
                context.getString(R.string.fa_check_circle)
            } else {
                icn.setTextColor(context.resources.getColor(R.color.sd_grey))
                context.getString(R.string.fa_circle_thin)
            }

            // contentDescription doubles as a record of the path already loaded into this
            // ImageView, so a reused view showing the same path is not reloaded. A null pathName
            // clears it and starts no load.
            if (image.contentDescription != gallery.pathName) {
                image.contentDescription = gallery.pathName
                gallery.pathName?.let {
                    ImageDisplay(context, it, image, 120).execute()
                }
            }
        }
        return view
    }

    /**
     * Builds square layout params for the signature badge. The placeholder is 48 and centered, and
     * its image is cleared; any other signature is 24 at bottom end. Both get a margin of 10 on
     * every side, all multiplied by factor. At density 2.0 the placeholder becomes 96 px with 20
     * px margins.
     */
    private fun getLayoutSign(gallery: GallerySelector, image: ImageView): ViewGroup.LayoutParams {
        val s: Int
        val g: Int
        // The empty signature placeholder is drawn larger and centered
        if (gallery == GallerySelector(isSignature = true)) {
            image.setImageBitmap(null)
            s = 48
            g = Gravity.CENTER
        } else {
            s = 24
            g = Gravity.BOTTOM or Gravity.END
        }
        return FrameLayout.LayoutParams((s * factor).toInt(), (s * factor).toInt()).apply {
            this.gravity = g
            val margin = (10 * factor).toInt()
            this.setMargins(margin, margin, margin, margin)
        }
    }

    /**
     * Reads straight from values, the same list given to ArrayAdapter, so position must lie in
     * 0..values.lastIndex.
     */
    override fun getItem(position: Int): GallerySelector = values[position]
}
