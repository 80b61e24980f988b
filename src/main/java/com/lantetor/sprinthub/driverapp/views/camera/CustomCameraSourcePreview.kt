/*
 * Hosts a SurfaceView and starts the camera source on it only when a start request and a live
 * surface both exist. start, surfaceCreated and onLayout each call startIfReady, so whichever
 * comes last triggers the start. Layout scales the surface to cover the whole view at the
 * preview's aspect ratio and centres it, so any overflow is cut equally from both sides. stop
 * keeps the source for a later start, and release frees and forgets it.
 */
package com.lantetor.sprinthub.driverapp.views.camera

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import java.io.IOException

/**
 * Shows a CustomCameraSource. The camera starts once both start() was called and the surface
 * exists; the picture fills the view, cropped to keep the preview's aspect ratio.
 */
class CustomCameraSourcePreview(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val surfaceView = SurfaceView(context)
    private var startRequested = false
    private var surfaceAvailable = false
    private var cameraSource: CustomCameraSource? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // A start requested before the surface existed runs now.
                surfaceAvailable = true
                try {
                    startIfReady()
                } catch (e: IOException) {
                    Log.e("CameraSourcePreview", "Could not start camera source.", e)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Start requests made from now on wait for the next surfaceCreated.
                surfaceAvailable = false
            }
        })
        // The surface is the only child, and onLayout alone places it.
        addView(surfaceView)
    }

    @Throws(IOException::class)
    fun start(cameraSource: CustomCameraSource) {
        this.cameraSource = cameraSource
        // The request stays pending until startIfReady finds a surface.
        startRequested = true
        startIfReady()
    }

    fun stop() {
        cameraSource?.stop()
    }

    fun release() {
        cameraSource?.release()
        cameraSource = null
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            cameraSource?.start(surfaceView.holder)
            // Lays the view out again so onLayout uses the newly chosen previewSize.
            requestLayout()
            // This is cleared only after start returns, so a start that throws is retried on the
            // next surface or layout.
            startRequested = false
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val size = cameraSource?.previewSize
        var previewWidth = size?.width ?: width
        // Before any preview size is known, the view's own size is used and the surface simply
        // fills it.
        var previewHeight = size?.height ?: height
        // The camera reports landscape sizes; in portrait the picture stands the other way.
        if (size != null && context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            previewWidth = size.height
            previewHeight = size.width
        }
        // Example: a 1080x1800 portrait view with a 1280x720 preview, swapped to 720x1280, gives
        // scales of 1.5 and about 1.41. The larger one wins, so the child is 1080x1920.
        val scale = maxOf(width.toFloat() / previewWidth, height.toFloat() / previewHeight)
        val childWidth = (previewWidth * scale).toInt()
        val childHeight = (previewHeight * scale).toInt()
        // In that example the top offset is (1800-1920)/2 = -60. The surface overflows by 60 px
        // above and below and is cut equally.
        surfaceView.layout((width - childWidth) / 2, (height - childHeight) / 2,
            (width + childWidth) / 2, (height + childHeight) / 2)
        try {
            startIfReady()
        } catch (e: IOException) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e)
        }
    }
}
