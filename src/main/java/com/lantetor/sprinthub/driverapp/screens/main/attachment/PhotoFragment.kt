/*
 * Runs the capture, discard and save controls of the camera screen on top of BaseCameraFragment,
 * which reports the save result to the callback here. The navigation arguments decide what follows
 * a successful save and are forwarded to the gallery.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview

/**
 * Takes a proof-of-delivery photo; a saved photo joins the gallery, which is shown next (or
 * returned to, when the camera was opened from it).
 */
class PhotoFragment : BaseCameraFragment() {

    /**
     * Carries the blind-count mode, where the camera was opened from, and the flags the gallery
     * needs.
     */
    private val args: PhotoFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress = view.findViewById<ProgressBar>(R.id.photoProgress)
        ViewUtils.company(view.context, view.findViewById<Button>(R.id.viewCaptureBtn),
            view.findViewById<Button>(R.id.viewSaveBtn), progress)
        view.findViewById<Button>(R.id.viewCaptureBtn).setOnClickListener {
            // Falls back to user id 0 when RouteFragment holds no profile.
            captureClicked(RouteFragment.profile?.user?.id ?: 0, args.isBlindCount)
        }
        view.findViewById<Button>(R.id.viewDiscardBtn).setOnClickListener { discardClicked() }
        view.findViewById<Button>(R.id.viewSaveBtn).setOnClickListener {
            // A failed save stays on the camera with a toast. Coming from the gallery pops back to
            // it; otherwise the gallery opens, with fromSelector passed on as hasSelectFromDevice.
            saveClicked(progress) { success ->
                if (!success) showToast(getString(R.string.image_not_found))
                else if (args.fromGallery) findNavController().popBackStack()
                else findNavController().navigate(PhotoFragmentDirections.actionPhotoFragmentToGalleryFragment(
                    attachmentRequired = args.attachmentRequired, hasSignature = args.hasSignature,
                    hasSelectFromDevice = args.fromSelector, isBlindCount = args.isBlindCount))
            }
        }
        context.setupCamera(view.findViewById<CustomCameraSourcePreview>(R.id.photoCameraPreview), true)
    }
}
