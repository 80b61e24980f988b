/*
 * Collects a drawn signature and a signatory name, writes the drawn area to an image file in a
 * background task, and puts the resulting entry into the shared gallery list before navigating
 * back. On start it restores an earlier drawing from the shared sign path, along with the name
 * from the current image entry. The save button and the enter key both run the same check. That
 * check needs both a drawing and a non-blank name. The canvas height recorded after the first
 * layout is compared at save time, and when it differs the save waits for the next layout change
 * after the keyboard is hidden.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.DrawUtils
import com.lantetor.sprinthub.driverapp.utils.ImageUtils
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

class SignatureFragment : BaseFragment() {

    private val args: SignatureFragmentArgs by navArgs()
    /**
     * Canvas height taken after the first layout pass. It stays null until that posted read runs,
     * and a null value never equals a real height, so an early save takes the wait-for-layout
     * path.
     */
    var height: Int? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signature, container, false)
    }

    override fun onStart() {
        super.onStart()
        setUpTheme()
        setUpView()
    }

    private fun setUpView() {
        view!!.findViewById<DrawUtils>(R.id.signCanvas).getHint = view!!.findViewById<TextView>(R.id.signHintTxt)

        // for previously been signed
        galleryView.currentPathSign.value?.let {
            view!!.findViewById<DrawUtils>(R.id.signCanvas).loadCanvas(it)
            if (view!!.findViewById<DrawUtils>(R.id.signCanvas).canvasExist()) {
                view!!.findViewById<TextView>(R.id.signHintTxt).text = getString(R.string.empty_str)
            }
            // The name is restored only inside this block, so it is set only when a saved sign
            // path exists.
            galleryView.currentImageIndex.value?.signatoryName?.let {
                view!!.findViewById<EditText>(R.id.signInp).setText(it)
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers the read until the view has been measured, so the height is the laid-out
        // value and not 0.
        view.findViewById<DrawUtils>(R.id.signCanvas).post {
            height = this.view!!.findViewById<DrawUtils>(R.id.signCanvas).height
        }
        view.findViewById<Button>(R.id.signClearBtn).setOnClickListener {
            clearCanvas()
        }
        view.findViewById<Button>(R.id.signSaveBtn).setOnClickListener {
            checkSignature(view)
        }
        view.findViewById<EditText>(R.id.signInp).enterHitListener {
            checkSignature(view)
        }
    }

    private fun checkSignature(view: View) {
        // Checks the drawing first and the name second, so a missing drawing is reported even when
        // the name is also blank; only when both pass does the save begin.
        if (this.view!!.findViewById<DrawUtils>(R.id.signCanvas)?.canvasExist() == true) {
            if (this.view!!.findViewById<EditText>(R.id.signInp).text.toString().isBlank()) {
                showToast(getString(R.string.name_of_signatory_not_found))
            } else {
                checkKeyBoard(view)
            }
        } else {
            showToast(getString(R.string.signature_not_found))
        }

    }

    // Saves right away when the canvas kept its height; otherwise hides the keyboard and saves once after the next layout change
    private fun checkKeyBoard(view: View) {
        context?.let { context ->
            var runOnce = true
            // Example: height was recorded as 800 and the open keyboard has shrunk the canvas to
            // 500. The values differ, so the listener is registered before the keyboard is hidden,
            // which means the resize back cannot be missed.
            this.view!!.findViewById<DrawUtils>(R.id.signCanvas).post {
                val prevHeight = height
                val currentHeight = this.view!!.findViewById<DrawUtils>(R.id.signCanvas).height
                if (prevHeight == currentHeight) {
                    saveCanvas()
                } else {
                    this.view!!.findViewById<DrawUtils>(R.id.signCanvas).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                        if (runOnce) {
                            runOnce = false
                            saveCanvas()
                        }
                    }
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
    }


    /**
     * A single AsyncTask instance can only be executed once, so each access builds a new task.
     */
    private val asyncTask get() = object: AsyncTask<Void, Void, GallerySelector?>() {
        // The bitmap and name are captured in onPreExecute because views must be read on the main
        // thread, before doInBackground runs.
        private var canvasBitmap: Bitmap? = null
        private var signatory = ""

        override fun onPreExecute() {
            super.onPreExecute()
            context?.let { Loader.showLoading(it, "Saving signature...") }
            view?.let { v ->
                val canvas = v.findViewById<FrameLayout>(R.id.canvasArea)
                canvas.isDrawingCacheEnabled = true
                // The drawing cache is copied as an immutable bitmap with the same config, so the
                // background thread works on its own bitmap and not the view's cache.
                canvasBitmap = canvas.getDrawingCache()?.let { it.copy(it.config, false) }
                signatory = v.findViewById<EditText>(R.id.signInp).text.toString()
            }
        }

        // This runs off the main thread and reads fragment state; it assumes the
        // fragment stays attached until the save finishes.
        override fun doInBackground(vararg params: Void?): GallerySelector? {
            // If no bitmap was captured, for example because the view was gone, the task returns
            // null, and onPostExecute shows a toast for that.
            canvasBitmap?.let { bitmap ->
                val pathName = StringUtils.imagePath(context)
                val userId = args.userId
                val signInp = signatory
                val curentMilliTime = System.currentTimeMillis()
                val dateStamp = DateUtils.getDateStamp(
                    curentMilliTime,
                    getString(R.string.default_date_pattern),
                    getString(R.string.default_timezone))

                // Example: at time 1700000000000 with isBlindCount set, imgName becomes
                // "1700000000000_blind_count". It is then passed to a format resource, with userId
                // as the first argument.
                var imgName = "${curentMilliTime}${if (args.isBlindCount) "_blind_count" else ""}"
                imgName = String.format(getString(R.string.str_underscore_str_jpg), userId, imgName)
                val strPathName = String.format(getString(R.string.str_slash_str), pathName, imgName)

                val jpgData = ImageUtils.bitmapToByteArray(bitmap)
                val imageFile = File(strPathName)
                // Deleting any file already at the path and then creating it leaves an empty file
                // for the bytes written below.
                if (imageFile.exists()) imageFile.delete()
                imageFile.createNewFile()

                val fos = FileOutputStream(strPathName)
                fos.write(jpgData)
                fos.flush()
                fos.close()

                // The isSignature flag is what onPostExecute searches for, to replace an earlier
                // signature entry.
                return GallerySelector(strPathName, dateTime = dateStamp, signatoryName = signInp, isSignature = true)

            }
            return null
        }

        override fun onPostExecute(result: GallerySelector?) {
            super.onPostExecute(result)
            Loader.hideLoading()
            when (result != null) {
                true -> {
                    var imagesList: ArrayList<GallerySelector?> = arrayListOf()
                    (galleryView.currentImage.value as ArrayList<GallerySelector?>?)?.let {
                        imagesList = it
                    }

                    // Only the first signature entry is used. Its old file is deleted, and the new
                    // entry is put at the same index so the list order is kept; without a match,
                    // the entry is appended.
                    val currentImage = imagesList.find { it?.isSignature == true }
                    if (currentImage != null) {
                        currentImage.pathName?.let {
                            val oldFile = File(it)
                            if (oldFile.exists()) oldFile.delete()
                        }
                        val currentIndex = imagesList.indexOf(currentImage)
                        imagesList[currentIndex] = result

                    } else {
                        imagesList.add(result)
                    }

                    // The list, with any updated or added entry, is assigned back to the shared
                    // value before the screen pops back.
                    galleryView.currentImage.value = imagesList as ArrayList<GallerySelector>
                    findNavController().popBackStack()
                }
                else -> showToast(getString(R.string.image_not_found))
            }

        }
    }

    fun saveCanvas() {
        activity?.let {
            // The canvas state is stored in the shared sign path before the file task runs, so
            // setUpView can reload the drawing on the next visit. Each read of asyncTask builds a
            // new task.
            galleryView.currentPathSign.value = view!!.findViewById<DrawUtils>(R.id.signCanvas).saveCanvas()
            asyncTask.execute()

        }
    }

    private fun clearCanvas() {
        view!!.findViewById<DrawUtils>(R.id.signCanvas)?.let {
            // Clearing an empty canvas shows the missing-signature toast instead.
            when (it.canvasExist()) {
                true -> it.clearCanvas()
                false -> showToast(getString(R.string.signature_not_found))
            }
        }
    }

    private fun setUpTheme() {
        // Runs only while attached to an activity, passing the save button and logo image to
        // ViewUtils.company.
        activity?.let {
            ViewUtils.company(
                it,
                view!!.findViewById<Button>(R.id.signSaveBtn),
                view!!.findViewById<ImageView>(R.id.signLogoImg)
            )
        }
    }


}
