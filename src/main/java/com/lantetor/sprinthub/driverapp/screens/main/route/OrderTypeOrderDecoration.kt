/*
 * Gives every item the same padding on all four sides, whether laid out in a row or a grid.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the order type totals apart, in the row as in the grid.
 */
class OrderTypeOrderDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // This is 4 dp in pixels. At density 2.0 it gives 8, and at 1.5 it gives 6; toInt cuts off
        // any fraction.
        val space = (4 * view.resources.displayMetrics.density).toInt()
        outRect.set(space, space, space, space)
    }
}
