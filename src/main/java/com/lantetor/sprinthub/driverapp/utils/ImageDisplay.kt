/*
 * AsyncTask that decodes and scales an image file off the main thread and then puts the result
 * into an ImageView on the main thread. An optional callback reports whether decoding produced a
 * bitmap.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.ImageView

class ImageDisplay(
    private val context: Context,
    private val path: String,
    private val view: ImageView,
    private val minWidth: Int? = null,
    private val callback: ((Boolean) -> Unit)? = null
): AsyncTask<Void, Void, Bitmap>() {

    override fun doInBackground(vararg params: Void?): Bitmap? {
        // When minWidth is null, no scale factor is worked out and null is passed to
        // ImageUtils.scale.
        return ImageUtils.scale(minWidth?.let { ImageUtils.factor(context, it) }, path)
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        // The callback runs before the image is set, and it runs with false when decoding returned
        // null, in which case the view is left unchanged.
        callback?.let { it(result != null) }
        result?.let { ImageUtils.set(context, view, it) }
    }
}
