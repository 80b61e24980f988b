/*
 * Runs a camera screen that previews the camera, scans barcodes and captures one photo at a time
 * before saving it to disk. A subclass passes its preview view to setupCamera, which checks the
 * camera permission, builds a CustomCameraSource and starts it. The preview is started again on
 * resume and stopped on pause. Detected barcodes go from the detector's processor through
 * codeScanned, which throttles them and passes each new code to the callback given to setDetector.
 * A capture keeps the image bytes, path and timestamp in fields until saveClicked writes them on a
 * background task and appends a GallerySelector to galleryView. setDetector must be called before
 * setupCamera, and captureClicked must come before saveClicked.
 */
package com.lantetor.sprinthub.driverapp.screens.base

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import androidx.navigation.fragment.findNavController
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.FocusingProcessor
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import com.lantetor.sprinthub.driverapp.screens.main.attachment.GalleryFragment
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.AppPreferences
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSource
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

/**
 * Subclass layouts must contain buttons with the ids viewCaptureBtn, viewDiscardBtn and
 * viewSaveBtn, because they are looked up with requireView() and expected to exist.
 */
open class BaseCameraFragment : BaseFragment() {

    /**
     * Lazy, so the fragment must be attached to an activity the first time this is read.
     */
    protected val appPref: AppPreferences by lazy {
        AppPreferences.getInstance(requireActivity().applicationContext)
    }
    /**
     * Stays null until createCameraSource runs, and is set back to null if starting the preview
     * fails. The torch, zoom and capture paths dereference it with !!.
     */
    private var mCustomCameraSource: CustomCameraSource? = null
    private var cameraPreview: CustomCameraSourcePreview? = null
    /**
     * These three fields are filled together in the capture callback and read by the save task;
     * nothing reaches disk before saveClicked.
     */
    private var imagePath: String? = null
    private var imageDateTime: String? = null
    private var imageData: ByteArray? = null
    /**
     * Kept so that a permission grant arriving later builds the same kind of source that
     * setupCamera asked for.
     */
    var mFromAttachment = false

    private var imageCallback: ((Boolean) -> Unit)? = null
    private var imageProgress: ProgressBar? = null

    /**
     * Assigned in onPrepareOptionsMenu; captureClicked and captureActionChange throw if they run
     * before the menu has been prepared.
     */
    private lateinit var menuFlash: MenuItem

    /**
     * While true, codeScanned drops new codes without recording them as scanned.
     */
    var requestingApi = false

    /**
     * Read only in createCameraSource, so it must be set before setupCamera or no barcode
     * processor is attached.
     */
    private var detector: ((code: String) -> Unit)? = null
    protected fun setDetector(detector: (code: String) -> Unit) { this.detector = detector }
    /**
     * Last code delivered to the detector callback; the same value again only shows a toast until
     * resetScannedCode clears it.
     */
    private var scannedCode: String? = null
    /**
     * Gate that codeScanned closes for 3000 ms after each accepted detection.
     */
    private var scanEnable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.torch, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menuFlash = menu.findItem(R.id.action_torch_toggle)
        menuFlash.isVisible = true
        super.onPrepareOptionsMenu(menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Set up the Scale listener
        val scaleGestureDetector = ScaleGestureDetector(requireActivity(), ScaleListener() )
        // The scale detector sees every touch first; the event counts as handled if either it or
        // the view's own handler consumed it.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val b = scaleGestureDetector.onTouchEvent(event)
                return b || v.onTouchEvent(event)
            }

        })
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_torch_toggle) {            // turn on tochlight
            // The item title is the only record of torch state. A title equal to the "off" string
            // switches the torch on and changes the title to "on", and any other title switches it
            // off.
            item.title = if (item.title == getString(R.string.action_torch_off)) {
                item.setIcon(R.drawable.ic_action_lamp_on_white)
                mCustomCameraSource!!.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                getString(R.string.action_torch_on)
            } else { // turn off tochlight
                item.setIcon(R.drawable.ic_action_lamp_off_white)
                mCustomCameraSource!!.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                getString(R.string.action_torch_off)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Restarts the preview on each resume; when no source exists yet, only the Play services
        // check runs.
        startCameraSource()
    }

    override fun onPause() {
        super.onPause()

        // Stopping keeps the camera source so onResume can start it again; the preview is released
        // only in onDestroy.
        cameraPreview?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()

        cameraPreview?.release()

    }

    /**
     * The capture button stays disabled until the picture callback re-enables it, which stops a
     * second takePicture while one is pending.
     */
    protected fun captureClicked(driverId: Int, isBlindCount: Boolean = false) {

        requireView().findViewById<Button>(R.id.viewCaptureBtn).let {
            it.isEnabled = false
        }

        StringUtils.imagePath(context)?.let { path ->
            menuFlash.isVisible = false
            // The first callback is left empty; the second receives the image data that is later
            // written as the saved file.
            mCustomCameraSource!!.takePicture({
            }) { data ->
                requireView().findViewById<Button>(R.id.viewCaptureBtn).let {
                    it.isEnabled = true
                }
                // Switches to the discard/save buttons and stops the preview, so the captured
                // frame is what the user reviews.
                captureActionChange(false)

                val folder = File(path)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                val currentTime = System.currentTimeMillis()
                // The timestamp uses the app's date pattern and timezone resources and is stored
                // with the image for the gallery entry.
                var dateTime = DateUtils.getDateStamp(
                    currentTime,
                    getString(R.string.default_date_pattern),
                    getString(R.string.default_timezone)
                )

                // The second format argument is the capture time, with a suffix for blind counts;
                // currentTime 12345 with isBlindCount true gives 12345_blind_count.
                val name = String.format(getString(R.string.str_underscore_str_jpg),
                    driverId,
                    "$currentTime${if (isBlindCount) "_blind_count" else ""}"
                )
                imageDateTime = dateTime
                imageData = data
                imagePath = String.format(getString(R.string.str_slash_str), path, name)
            }
        }
    }

    /**
     * A fresh AsyncTask is built on each call, because imageSaveAsync is a getter; progress and
     * callback are stored first so the task can reach them.
     */
    fun saveClicked(progress: ProgressBar, callback: (success: Boolean) -> Unit) {
        this.imageProgress = progress
        this.imageCallback = callback
        imageSaveAsync.execute()
    }

    /**
     * Only returns to capture mode; the stored image fields stay until the next capture overwrites
     * them.
     */
    protected fun discardClicked() {
        captureActionChange(true)
    }

    /**
     * true shows the capture button, hides discard and save and restarts the preview; false does
     * the reverse and stops the preview.
     */
    fun captureActionChange(toCapture: Boolean) {
        menuFlash.isVisible = toCapture
        if (toCapture) {
            requireView().findViewById<Button>(R.id.viewDiscardBtn).let {
                it.visibility = View.GONE
            }
            requireView().findViewById<Button>(R.id.viewSaveBtn).let {
                it.visibility = View.GONE
            }
            requireView().findViewById<Button>(R.id.viewCaptureBtn).let {
                it.visibility = View.VISIBLE
            }
            startCameraSource()
        } else {
            requireView().findViewById<Button>(R.id.viewCaptureBtn).let {
                it.visibility = View.GONE
            }
            requireView().findViewById<Button>(R.id.viewDiscardBtn).let {
                it.visibility = View.VISIBLE
            }
            requireView().findViewById<Button>(R.id.viewSaveBtn).let {
                it.visibility = View.VISIBLE
            }
            cameraPreview?.stop()
        }
    }

    /**
     * Builds the source right away when the permission is already granted. Otherwise the source is
     * built in onRequestPermissionsResult, so the startCameraSource call below finds no source and
     * only checks Play services.
     */
    protected fun Context?.setupCamera(cameraView: CustomCameraSourcePreview, fromAttachment: Boolean = false) {
        cameraPreview = cameraView
        mFromAttachment = fromAttachment
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(fromAttachment)
        } else {
            // Request code 999 is the one onRequestPermissionsResult matches on.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 999)
        }
        startCameraSource()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 999) {
            // A grant builds and starts the source with the remembered mode. A denial shows a
            // dialog whose positive button asks again and whose negative button pops this screen
            // off the navigation stack.
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                createCameraSource(mFromAttachment)
                startCameraSource()
            } else {
                Dialogs.showConfirmation(
                    requireContext(),
                    getString(R.string.SA_dialog_title),
                    getString(R.string.require_camera_permission),
                    false,
                    getString(R.string.retry),
                    getString(R.string.back),
                    null,
                    true,
                    DialogInterface.OnClickListener { di, i ->
                        when (i) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                    999)
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                findNavController().popBackStack()
                            }
                            else -> {
                            }
                        }
                    })
            }
        }
    }

    /**
     * An AsyncTask instance can run only once, so each access builds a new task.
     */
    private val imageSaveAsync get() = object : AsyncTask<Void, Void, String?>() {
        // Shows the progress bar and disables discard and save while the file is written.
        override fun onPreExecute() {
            super.onPreExecute()
            attachPhotoProgressHide(false)
        }
        // Returns a non-null string only after the bytes were written, and null when a field is
        // missing or writing throws. onPostExecute checks only whether the result is null.
        override fun doInBackground(vararg params: Void?): String? {
            var data: String? = null
            try {
                if (imagePath != null && imageData != null && imageDateTime != null) {
                    val outputFile = File(imagePath!!)
                    // An existing file at the same path is deleted first, so the new bytes replace
                    // it.
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }
                    outputFile.createNewFile()

                    val fileOutputStream = FileOutputStream(imagePath!!)
                    fileOutputStream.write(imageData!!)
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    data = getString(R.string.empty_str)
                }

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return data
        }

        // Appends a GallerySelector with the stored path and timestamp to galleryView's current
        // list and stores the list back. The callback receives true only when doInBackground
        // returned non-null.
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val path = imagePath
            val dateTime = imageDateTime
            val selector = GallerySelector(
                path,
                dateTime = dateTime
            )
            val list = galleryView.currentImage.value ?: ArrayList()
            list.add(selector)
            galleryView.currentImage.value = list
            imageCallback?.invoke(result != null)
        }
    }

    /**
     * Acts only while an activity is attached. hide=false shows the progress bar and disables both
     * buttons, and hide=true hides it and enables them.
     */
    private fun attachPhotoProgressHide(hide: Boolean) {
        activity?.let {
            imageProgress?.visibility = if (hide) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<Button>(R.id.viewDiscardBtn).let { it.isEnabled = hide }
            requireView().findViewById<Button>(R.id.viewSaveBtn).let { it.isEnabled = hide }
        }
    }

    private fun requestCameraPermission() {
        writeLog("BaseFragment", "Camera permission is not granted. Requesting permission")
        if (ActivityCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.CAMERA),
                200)
            return
        } else {
            val activity = requireActivity()
            val listener: View.OnClickListener = View.OnClickListener {
                ActivityCompat
                    .requestPermissions(
                        activity, arrayOf(
                            Manifest.permission.CAMERA
                        ), 2
                    )
            }
            Snackbar
                .make(requireView(),
                    "Access to the camera is needed for detection",
                    Snackbar.LENGTH_INDEFINITE)
                .setAction("ok", listener).show()
        }
    }

    /**
     * Pinch gestures on the fragment view are turned into zoom steps on the camera source.
     */
    private inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Returning false keeps the detector accumulating scale since the last accepted event, so
         * each scaleFactor passed to doZoom is relative to that point.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mCustomCameraSource!!.doZoom(detector.scaleFactor)

            return false
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
        }

    }

    /**
     * Crops each frame to a rectangle centred in the frame before running the wrapped detector, so
     * only codes inside the overlay are found. Because the overlay's width and height are swapped,
     * a 1280x720 frame with a 400x200 overlay gives x 540..740 and y 160..560. Both overlay
     * dimensions must fit within the frame. The returned boxes are in the cropped bitmap's
     * coordinates.
     */
    inner class LimitDetectionArea(
        private val detector: BarcodeDetector,
        private val overlayWidth: Int,
        private val overlayHeight: Int) : com.google.android.gms.vision.Detector<Barcode>() {

        override fun detect(frame: Frame): SparseArray<Barcode> {
            val dataWidth = frame.metadata.width
            val dataHeight = frame.metadata.height

            val centerX = dataWidth / 2
            val centerY = dataHeight / 2
            val overlayHalfWidth = overlayWidth / 2
            val overlayHalfHeight = overlayHeight / 2
            // The overlay is laid over the frame turned by a quarter, so its height spans the frame's x axis
            val rightX = centerX + overlayHalfHeight
            val leftX = centerX - overlayHalfHeight
            val bottomY = centerY + overlayHalfWidth
            val topY = centerY - overlayHalfWidth

            // The grayscale buffer is passed to YuvImage as NV21 with the frame's size, compressed
            // to JPEG at quality 100 over the crop rectangle only, then decoded back into a
            // bitmap.
            val imageBytes = frame.grayscaleImageData.array()
            val yuv = YuvImage(
                imageBytes, ImageFormat.NV21, dataWidth,
                dataHeight, null)
            val outputStream = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(leftX, topY, rightX, bottomY), 100, outputStream)
            val jpegArray = outputStream.toByteArray()
            val bitmap =
                BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)
            // The original rotation is copied so the wrapped detector reads the crop in the same
            // orientation.
            val croppedFrame = Frame.Builder()
                .setBitmap(bitmap)
                .setRotation(frame.metadata.rotation)
                .build()

            return detector.detect(croppedFrame)
        }

        override fun isOperational(): Boolean {
            return detector.isOperational
        }

        override fun setFocus(id: Int): Boolean {
            return detector.setFocus(id)
        }
    }

    /**
     * Focuses on the barcode whose box centre lies nearest the frame centre, and returns -1 when
     * nothing was detected.
     */
    inner class FilterDetectionCenter(detection: com.google.android.gms.vision.Detector<Barcode>?,
        tracker: Tracker<Barcode>?) :
            FocusingProcessor<Barcode>(detection, tracker) {
        override fun selectFocus(detections: com.google.android.gms.vision.Detector.Detections<Barcode>): Int {
            val metadata = detections.frameMetadata
            var smallestDistance = java.lang.Double.MAX_VALUE
            var selectedId = -1
            val items = detections.detectedItems
            // With a 640x480 frame (centre 320,240), box centres at 300,250 (distance about 22.4)
            // and 400,240 (distance 80) select the first. Ties keep the earlier item because the
            // comparison is strict.
            for (i in 0 until items.size()) {
                val key = items.keyAt(i)
                val digit = items.valueAt(i)
                val barCenterX = metadata.width / 2
                val barCenterY = metadata.height / 2
                val xDistance = Math.abs(barCenterX - digit.boundingBox.centerX())
                val yDistance = Math.abs(barCenterY - digit.boundingBox.centerY())
                val distance = Math.sqrt((xDistance * xDistance).toDouble() + yDistance * yDistance)
                if (distance < smallestDistance) {
                    selectedId = key
                    smallestDistance = distance
                }
            }
            return selectedId
        }

    }

    /**
     * Runs on the detector's thread and posts to the preview view, so the gate and fields are
     * handled on that view's thread.
     */
    private fun codeScanned(scannedCode: String) {
        activity?.let { scAct ->
            cameraPreview!!.post {
                // The gate closes and reopens after 3000 ms even when the code is then rejected as
                // a repeat or ignored during an API request.
                if (scanEnable) {
                    scanEnable = false
                    cameraPreview!!.postDelayed({
                        scanEnable = true
                    }, 3000)
                    // A player is created for each accepted detection but started only when the
                    // code is delivered to the callback.
                    val mp: MediaPlayer? = MediaPlayer.create(scAct, R.raw.beep)
                    if (this@BaseCameraFragment.scannedCode != scannedCode) {
                        if (!requestingApi)
                            if (activity != null) {
                                this@BaseCameraFragment.scannedCode = scannedCode
                                detector?.invoke(scannedCode)
                                mp?.start()
                            }
                    } else
                        showToast(getString(R.string.code_already_scanned))

                }
            }
        }
    }

    /**
     * Allows the last delivered code to be accepted again on its next scan.
     */
    protected fun resetScannedCode() {
        this.scannedCode = null
    }

    /**
     * Builds a back-facing source with continuous-picture focus. A processor is attached only when
     * a detector callback exists, and it forwards the displayValue of the first detected item.
     */
    private fun createCameraSource(fromAttachment: Boolean) {
        val focusManager = BarcodeDetector.Builder(requireActivity()).build()
        if (detector != null)
            focusManager.setProcessor(object : com.google.android.gms.vision.Detector.Processor<Barcode> {
                override fun release() {}
                override fun receiveDetections(detections: com.google.android.gms.vision.Detector.Detections<Barcode>) {
                    val barcodes = detections.detectedItems
                    if (barcodes.size() != 0) {
                        codeScanned(barcodes.valueAt(0).displayValue)
                    }
                }
            })

        val builder = CustomCameraSource.Builder(requireActivity(), focusManager)
            .setFacing(CustomCameraSource.CAMERA_FACING_BACK)
            .setFocusMode("continuous-picture")

        if (fromAttachment) {
            // Takes the POD_WIDTH_PIXEL setting from the saved profile, Base64-decodes it and
            // parses it as an Int with Gson. If any step yields nothing or throws, it falls back
            // to GalleryFragment.minPixelWidth and then to 320.
            fun minPixel(): Int {
                val savedProfile = DashboardFragment.profile
                if (savedProfile != null) {
                    val attribute = savedProfile.appSettings?.items?.firstOrNull {
                        it.attribute == AppSettings.POD_WIDTH_PIXEL.value
                    }?.value
                    StringUtils.base64DecodeString(attribute)?.let {
                        try {
                            // Because let is inline, this return leaves minPixel with the parsed
                            // value, so a setting that decodes to 640 gives 640 and skips the
                            // fallbacks.
                            Gson().fromJson(it, Int::class.javaObjectType)?.let { pixel -> return pixel }
                        } catch (e: Exception) {
                        }
                    }
                }

                return GalleryFragment.minPixelWidth ?: 320
            }

            // The same value is used for width and height, so attachment mode asks for a square
            // preview.
            minPixel().let {
                builder.setRequestedPreviewSize(it, it)
            }

        }

        mCustomCameraSource = builder.build()
    }

    /**
     * If Play services are unavailable an error dialog is shown, but starting the source is still
     * tried. When start throws IOException, the source is released and set to null, so later calls
     * do nothing until setupCamera or a permission grant builds a new one.
     */
    @Throws(SecurityException::class)
    private fun startCameraSource() {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireActivity())
        if (code != ConnectionResult.SUCCESS) {
            val dialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(requireActivity(), code, 9001)
            dialog.show()
        }
        if (mCustomCameraSource != null) {
            try {
                cameraPreview!!.start(mCustomCameraSource!!)

            } catch (e: IOException) {
                writeLog("BaseFragment", "Unable to start camera source. IOException: $e")
                mCustomCameraSource!!.release()
                mCustomCameraSource = null
            }
        }
    }
}
