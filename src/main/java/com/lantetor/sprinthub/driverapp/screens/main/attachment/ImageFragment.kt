/*
 * Displays one gallery image. Its path comes from the current entry of the shared gallery view
 * model, not from arguments.
 */
package com.lantetor.sprinthub.driverapp.screens.main.attachment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.ImageDisplay

/**
 * Shows the gallery image chosen in GalleryFragment.
 */
class ImageFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Placeholder tiles and an empty current value have no path; both show the not-found toast
        // instead of loading an image.
        galleryView.currentImageIndex.value?.pathName?.let {
            ImageDisplay(view.context, it, view.findViewById<ImageView>(R.id.imageImg)).execute()
        } ?: showToast(getString(R.string.image_not_found))
    }
}
