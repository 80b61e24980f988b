/*
 * Signature pad view that turns touch gestures into a single Path and draws it as a 5-pixel black
 * stroke with rounded joins. Each finger-down starts a new subpath inside the same Path, so all
 * strokes pile up until clearCanvas resets them. An optional hint TextView is blanked once drawing
 * starts and gets its prompt back on clear. saveCanvas and loadCanvas hand the path out and copy
 * one in.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R

class DrawUtils : View {

    private val paint = Paint()
    private val path = Path()
    var getHint: TextView? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        paint.isAntiAlias = true
        paint.color = context.resources.getColor(R.color.sd_black)
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = 5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Down only moves the pen without drawing, and returning true keeps the following
                // MOVE events coming to this view.
                path.moveTo(x, y)
                return true
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(x, y)
            // Up adds no geometry but still reaches the redraw and the hint update below.
            MotionEvent.ACTION_UP -> {
            }
            else -> return false
        }

        invalidate()
        // The compare stops the hint text from being reassigned on every move event once it is
        // already blank.
        if (getHint != null && getHint!!.text.toString() != context.getString(R.string.empty_str))
            getHint!!.text = context.getString(R.string.empty_str)
        return true
    }

    fun canvasExist(): Boolean {
        // This is true once any stroke has begun, even a tap with no movement, because moveTo
        // alone makes the path non-empty.
        return !path.isEmpty
    }

    fun clearCanvas() {
        if (getHint != null && getHint!!.text.toString() != context.getString(R.string.draw_signature_here))
            getHint!!.text = context.getString(R.string.draw_signature_here)
        path.reset()
        invalidate()
    }

    fun saveCanvas(): Path {
        invalidate()
        // This returns the internal Path object itself, so later strokes or clearCanvas change
        // what the caller holds unless the caller copies it.
        return path
    }

    fun loadCanvas(loadPath: Path) {
        path.set(loadPath)
        invalidate()
    }
}
