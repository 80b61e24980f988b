/*
 * Applies the stored company branding to Android views and adds two small view helpers. company()
 * and routeTab() read CompanyPreferences on every call and parse its primary color with
 * Color.parseColor, which throws IllegalArgumentException on an unrecognised string. The color is
 * then applied to backgrounds, text, progress drawables and a rounded logo loaded through Glide.
 * For TextViews, company() asks setCompanyNameNotColor whether to fill in company text or tint the
 * view. Nothing is cached, so calling again after the preferences change applies the new branding.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

class ViewUtils {
    companion object {
        const val TAG = "UpdateTheme"

        /**
         * Uses a null root, so the layout's root LayoutParams are not applied and the view is left
         * unattached; the caller must add it to a parent.
         */
        fun inflater(context: Context, layout: Int): View {
            val inflater: LayoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(layout, null)
        }

        /**
         * Sets each background to alpha 126 of 255 (about half) or back to 255. With disable =
         * true, transparent=true also gives isEnabled=false and transparent=false gives
         * isEnabled=true. Every view needs a non-null background.
         */
        fun backgroundOpacity(view: Array<View>, transparent: Boolean, disable: Boolean = false) {
            val alpha = if (transparent) 126 else 255
            view.forEach {
                it.background.alpha = alpha
                if (disable)
                    it.isEnabled = alpha == 255
            }
        }

        /**
         * Unlike company(), this runs whether or not chooseCompany is set. tabAlpha's background
         * drops to alpha 64 of 255, a quarter.
         */
        fun routeTab(
            context: Context,
            tab: View,
            tabAlpha: View,
            progress: ProgressBar? = null
        ) {
            val companyPreferences = CompanyPreferences.getInstance(context)
            val primary = Color.parseColor(companyPreferences.primary)
            tab.setBackgroundColor(primary)
            val background = tabAlpha.background
            background?.alpha = 64
            progress?.progressDrawable?.setColorFilter(primary, PorterDuff.Mode.SRC_IN)
        }

        /**
         * Acts only when chooseCompany is set and skips arguments of any other type, including
         * non-View objects. It returns companyName in every case, which may be null.
         */
        fun company(context: Context, vararg view: Any): String? {
            val companyPref = CompanyPreferences.getInstance(context)
            if (companyPref.chooseCompany) {
                val color = Color.parseColor(companyPref.primary)
                view.forEach {
                    // Branches are tried in order, and Button extends TextView. Button must
                    // therefore stay above TextView, or buttons would get text handling instead of
                    // a background tint.
                    when (it) {
                        is Button -> {
                            it.background.setColorFilter(
                                color,
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        is TextView -> {
                            // Tinted only when the id is not one that receives company text.
                            if (setCompanyNameNotColor(companyPref, it, context))
                                it.setTextColor(color)
                        }
                        is ProgressBar -> {
                            it.indeterminateDrawable.setColorFilter(
                                color,
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        is ImageView -> {
                            val logoPath = companyPref.logoPath
                            if (logoPath != null && File(logoPath).exists()) {
                                // The file is decoded again by path after the existence check.
                                // decodeFile returns null for an unreadable image, which is then
                                // skipped.
                                val bitmap =
                                    BitmapFactory.decodeFile(companyPref.logoPath) ?: return@forEach
                                val aspectRatio = bitmap.width / bitmap.height.toFloat()

                                val width = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    120f, context.resources.displayMetrics
                                )

                                // For example, at density 3.0 the width is 360 px; a 400x200 logo
                                // has ratio 2.0, so the height is 180 px.
                                val height = (width / aspectRatio).roundToInt()

                                val circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(
                                        context.resources,
                                        bitmap
                                    )


                                // The radius lies far beyond half of the 120dp target, so the
                                // corners round as far as the image allows.
                                circularBitmapDrawable.cornerRadius =
                                    TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        500f, context.resources.displayMetrics
                                    )

                                val decodeScaledBitmap = Bitmap.createScaledBitmap(
                                    bitmap, width.toInt(), height,
                                    false
                                )
                                // Requests a square target of width by width, 360x360 px in the
                                // example above.
                                val options = RequestOptions()
                                    .override(width.toInt(), width.toInt())

                                // Glide ties the request to the lifecycle of context and replaces
                                // any earlier request on the same ImageView.
                                Glide
                                    .with(context)
                                    .load(circularBitmapDrawable)
                                    .apply(options)
                                    .into(it)
                            }
                        }
                        is RelativeLayout -> {
                            // Replaces the whole background with a flat color. The LinearLayout
                            // branch instead tints the existing background, which must be
                            // non-null.
                            it.setBackgroundColor(color)
                        }
                        is LinearLayout -> {
                            it.background.setColorFilter(
                                color,
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                    }
                }
            }

            return companyPref.companyName
        }

        // Fills in company-specific text for known views; returns true when the view should be tinted instead
        private fun setCompanyNameNotColor(
            companyPref: CompanyPreferences,
            it: TextView,
            context: Context
        ): Boolean {
            // Cases are R.id values
            when (it.id) {
                2131361834, 2131362047, 2131362417 ->
                    it.text = companyPref.companyName

                2131361830 -> {
                    val desc = context.getString(R.string.about_des)
                    // about_des must contain a format specifier for the name, and String.format
                    // formats with the default locale.
                    val aboutDes = String.format(desc, companyPref.companyName)
                    it.text = aboutDes
                }

                2131361836 -> {
                    val url = context.getString(R.string.about_url)
                    // Throws NullPointerException if companyName is null. The lowercasing follows
                    // the device locale; under Turkish, for example, "I" becomes dotless "ı".
                    val aboutUrl = String.format(url, companyPref.companyName!!.lowercase(Locale.getDefault()))
                    it.text = aboutUrl
                }
                2131361837, 2131362777 -> {
                    // These ids show the app version label, not company text.
                    it.text = MobileUtils.getDeviceAppVersionLabel()
                }
                else -> return true
            }
            // A false result tells company() to leave this view's text color unchanged.
            return false
        }

    }
}
