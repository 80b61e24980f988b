/*
 * Sets one shared icon typeface on every instance, loading it from the app's assets the first time
 * one is built.
 */
package com.lantetor.sprinthub.driverapp.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that draws its text (the @string/fa_* code points) with the FontAwesome icon font.
 */
class FontAwesome(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    companion object {
        /**
         * Cached for the process, so later views reuse the typeface instead of reading the font
         * asset again.
         */
        private var font: Typeface? = null
    }

    init {
        typeface = font ?: Typeface.createFromAsset(context.assets, "fonts/fontawesome-webfont.ttf").also { font = it }
    }
}
