/*
 * Applies the company styling once, at construction, through ViewUtils.company.
 */
package com.lantetor.sprinthub.driverapp.views.buttons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

/**
 * Button tinted with the chosen company's primary colour.
 */
class PrimaryColorButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        // Runs for every instance, including buttons inflated from XML through this two-argument
        // constructor.
        ViewUtils.company(context, this)
    }
}
