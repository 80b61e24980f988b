/*
 * Holds gallery state for a view: a list of GallerySelector entries, one selected GallerySelector
 * and an optional signature Path, each in its own MutableLiveData. Each setter copies only the
 * value of the LiveData it is given into the held instance, so observers of the getter's object
 * keep receiving updates.
 */
package com.lantetor.sprinthub.driverapp.utils.view

import android.graphics.Path
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector

class GalleryViewModel : ViewModel() {
    private val image = MutableLiveData<ArrayList<GallerySelector>>()

    var currentImage: MutableLiveData<ArrayList<GallerySelector>>
        get() = image
        set(selection) {
            image.value = selection.value
        }

    private val imageIndex = MutableLiveData<GallerySelector>()

    var currentImageIndex: MutableLiveData<GallerySelector>
        get() = imageIndex
        set(selection) {
            imageIndex.value = selection.value
        }

    private val pathSign = MutableLiveData<Path?>()

    var currentPathSign: MutableLiveData<Path?>
        get() = pathSign
        set(signature) {
            pathSign.value = signature.value
        }

    /**
     * Clears the list and the signature path but leaves currentImageIndex holding its last
     * selection.
     */
    fun reset() {
        this.currentImage.value = null
        this.currentPathSign.value = null
    }
}
