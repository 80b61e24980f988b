/*
 * Opens the camera with the chosen facing and picks the supported preview size nearest the
 * request. It matches the picture size to that shape, sets rotation for the current display, and
 * starts the preview on a given surface. Frames arrive in three reused callback buffers. The
 * callback keeps only the newest frame in pending and hands any older one back. A worker thread
 * takes the frame, wraps it as a Vision Frame and gives it to the detector. All shared state is
 * guarded by lock. release calls stop and then frees the detector.
 */
package com.lantetor.sprinthub.driverapp.views.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Camera preview feeding a Vision detector, with torch, pinch zoom and still capture
 * (android.hardware.Camera). Frames go to the detector on their own thread; only the latest waits.
 */
@Suppress("DEPRECATION")
class CustomCameraSource private constructor(private val context: Context, private val detector: Detector<*>) {

    companion object {
        const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
    }

    class Builder(context: Context, detector: Detector<*>) {
        /**
         * The builder writes straight into the private fields of one instance, and build returns
         * that same object each time.
         */
        private val source = CustomCameraSource(context, detector)

        fun setFacing(facing: Int) = apply { source.facing = facing }
        fun setFocusMode(mode: String) = apply { source.focusMode = mode }
        fun setRequestedPreviewSize(width: Int, height: Int) = apply {
            source.requestedWidth = width
            source.requestedHeight = height
        }
        fun build() = source
    }

    private var facing = CAMERA_FACING_BACK
    private var focusMode: String? = null
    /**
     * These are the requested preview size. start picks the supported size with the smallest
     * summed width and height difference.
     */
    private var requestedWidth = 1024
    private var requestedHeight = 768

    private val lock = Object()
    /**
     * Set in start once the device opens, and cleared in stop; start returns at once while it is
     * set.
     */
    private var camera: Camera? = null
    var previewSize: Camera.Size? = null
        private set
    /**
     * Frame rotation in quarter turns, 0 to 3, as the detector's Frame expects.
     */
    private var rotation = 0
    private var processing: Thread? = null
    /**
     * Keeps the worker looping; stop clears it so the loop returns.
     */
    private var active = false
    /**
     * The newest frame the worker has not taken yet. At most one waits, and older ones go back to
     * the camera.
     */
    private var pending: ByteArray? = null
    /**
     * Incremented once per frame, only on the worker thread.
     */
    private var frameId = 0

    @Throws(IOException::class)
    fun start(holder: SurfaceHolder): CustomCameraSource {
        synchronized(lock) {
            // A second start while running does nothing and keeps the current session.
            if (camera != null) return this
            // The first camera id with a matching facing wins. If none matches, IOException is
            // thrown before any camera is opened.
            val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
                Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == facing
            } ?: throw IOException("No camera with facing $facing")
            val info = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
            val cam = Camera.open(cameraId)
            camera = cam
            val params = cam.parameters
            // Example: a request of 1024x768 costs 256+48=304 against 1280x720 and 384+288=672
            // against 640x480, so 1280x720 is chosen. The !! throws if the list is empty.
            val size = params.supportedPreviewSizes.minByOrNull {
                abs(it.width - requestedWidth) + abs(it.height - requestedHeight)
            }!!
            params.setPreviewSize(size.width, size.height)
            // The largest picture of the preview's shape keeps the photo as framed on screen.
            params.supportedPictureSizes
                .filter { abs(it.width.toFloat() / it.height - size.width.toFloat() / size.height) < 0.01f }
                .maxByOrNull { it.width * it.height }?.let { params.setPictureSize(it.width, it.height) }
            // NV21 is the format the frame builder is told to read, and it sets the buffer size
            // below.
            params.previewFormat = ImageFormat.NV21

            // Converts the display rotation to degrees so it can be combined with the sensor's
            // mounting angle.
            val degrees = when ((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            val angle: Int
            val displayAngle: Int
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera example: sensor 270 and display 0 give angle 270. The preview is
                // mirrored, so it is turned (360-270)%360 = 90.
                angle = (info.orientation + degrees) % 360
                displayAngle = (360 - angle) % 360
            } else {
                // Back camera example: sensor 90 and display 270 give (90-270+360)%360 = 180.
                // Adding 360 keeps the remainder from going negative.
                angle = (info.orientation - degrees + 360) % 360
                displayAngle = angle
            }
            // For example, 270 degrees becomes 3 quarter turns.
            rotation = angle / 90
            cam.setDisplayOrientation(displayAngle)
            // The same angle is applied to captured JPEGs, so photos match the detector's
            // orientation.
            params.setRotation(angle)
            // A focus mode the camera does not support is skipped without error.
            focusMode?.let { if (params.supportedFocusModes.contains(it)) params.focusMode = it }
            // None of the changes above take effect until the parameters are written back here.
            cam.parameters = params

            // NV21 has 12 bits per pixel, so 1280x720 needs 1,382,400 bytes; the buffer holds
            // 1,382,401.
            val bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1
            // With three buffers, the camera can fill one while one waits in pending and one is
            // with the detector.
            repeat(3) { cam.addCallbackBuffer(ByteArray(bufferSize)) }
            cam.setPreviewCallbackWithBuffer { data, c ->
                synchronized(lock) {
                    // A frame the worker never took is handed back for reuse, so frames are
                    // dropped rather than queued.
                    pending?.let { c.addCallbackBuffer(it) }
                    pending = data
                    // Wakes the worker waiting in processFrames.
                    lock.notifyAll()
                }
            }
            cam.setPreviewDisplay(holder)
            cam.startPreview()
            // The preview view reads this in onLayout to size and crop its surface.
            previewSize = size

            active = true
            // The worker gets the size as arguments, so it never reads previewSize itself.
            processing = Thread { processFrames(size.width, size.height) }.also { it.start() }
        }
        return this
    }

    fun stop() {
        synchronized(lock) {
            // Clearing active before notifying makes the woken worker return instead of waiting
            // again.
            active = false
            lock.notifyAll()
        }
        try {
            // The join happens outside the lock, because the worker must take the lock to see that
            // active is false.
            processing?.join()
        } catch (e: InterruptedException) {
        }
        synchronized(lock) {
            processing = null
            // The frame left waiting is dropped along with its buffer.
            pending = null
            // The camera is shut down under the lock, so a worker returning a buffer sees either
            // the live camera or null.
            camera?.apply {
                stopPreview()
                setPreviewCallbackWithBuffer(null)
                release()
            }
            camera = null
        }
    }

    fun release() {
        stop()
        // The detector is freed only here, so stop alone leaves it ready for another start.
        detector.release()
    }

    fun setFlashMode(mode: String) {
        synchronized(lock) {
            camera?.let { cam ->
                val params = cam.parameters
                // supportedFlashModes is null on devices without a flash; this check then skips
                // the change.
                if (params.supportedFlashModes?.contains(mode) == true) {
                    params.flashMode = mode
                    cam.parameters = params
                }
            }
        }
    }

    /**
     * Zooms in by the pinch scale over 1 (a tenth of the range per unit) and out by multiplying.
     */
    fun doZoom(scale: Float) {
        synchronized(lock) {
            val cam = camera ?: return
            val params = cam.parameters
            if (!params.isZoomSupported) return
            val maxZoom = params.maxZoom
            val current = params.zoom + 1
            // maxZoom/10 is integer division. Example: with maxZoom 30 and zoom 4, current is 5. A
            // scale of 1.2 gives 5+1.2*3 = 8.6, which rounds to 9 and is stored as 8. A scale of
            // 0.5 gives 2.5, which rounds to 3 and is stored as 2.
            val zoom = if (scale > 1) current + scale * (maxZoom / 10) else current * scale
            // Subtracting 1 undoes the offset added to current; coerceIn keeps the level between 0
            // and maxZoom.
            params.zoom = (zoom.roundToInt() - 1).coerceIn(0, maxZoom)
            cam.parameters = params
        }
    }

    /**
     * Takes a JPEG (rotated by EXIF to the screen orientation); the preview stops with the capture.
     */
    fun takePicture(shutter: () -> Unit, picture: (ByteArray) -> Unit) {
        // Called outside the lock: the picture callback stops the preview, which waits for the frame thread to take the lock.
        synchronized(lock) { camera }?.takePicture({ shutter() }, null) { data, _ -> picture(data) }
    }

    private fun processFrames(width: Int, height: Int) {
        while (true) {
            val data: ByteArray
            synchronized(lock) {
                // The loop re-checks after every wake-up and leaves only when a frame is waiting
                // or stop has run.
                while (active && pending == null) lock.wait()
                if (!active) return
                // Clearing pending means the callback cannot hand this buffer back a second time
                // while the detector uses it.
                data = pending!!
                pending = null
            }
            try {
                // ByteBuffer.wrap shares the array, so the buffer goes back to the camera only
                // after receiveFrame returns.
                detector.receiveFrame(Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime())
                    .setRotation(rotation)
                    .build())
            } catch (t: Throwable) {
                // A detector failure is only printed, and the loop goes on to the next frame.
                t.printStackTrace()
            } finally {
                // Once stop has set camera to null, the buffer is just dropped.
                synchronized(lock) { camera?.addCallbackBuffer(data) }
            }
        }
    }
}
