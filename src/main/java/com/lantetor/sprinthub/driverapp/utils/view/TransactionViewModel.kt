/*
 * Holds the state of a pickup transaction form: extras, item details, the verifier, a note and a
 * no-item flag, each in its own MutableLiveData. Every setter copies the value of the LiveData it
 * is given into the held instance rather than swapping the instance, so observers already attached
 * through the getters keep receiving updates. Values are written with setValue, so the setters and
 * reset belong on the main thread.
 */
package com.lantetor.sprinthub.driverapp.utils.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetails

/**
 * This ViewModel contains data that should be kept after quickly leaving the view, such as rotating
 * the screen.
 */
class TransactionViewModel : ViewModel() {
    private val extra = MutableLiveData<ArrayList<PickupExtra>>()

    var currentExtra: MutableLiveData<ArrayList<PickupExtra>>
        get() = extra
        set(selection) {
            extra.value = selection.value
        }

    private val item = MutableLiveData<ArrayList<ItemDetails>>()

    var currentItem: MutableLiveData<ArrayList<ItemDetails>>
        get() = item
        set(selection) {
            item.value = selection.value
        }

    private val verifiedBy = MutableLiveData<String>()

    var currentVerifiedBy: MutableLiveData<String>
        get() = verifiedBy
        set(selection) {
            verifiedBy.value = selection.value
        }

    private val note = MutableLiveData<String>()

    var currentNote: MutableLiveData<String>
        get() = note
        set(selection) {
            note.value = selection.value
        }

    private val noItem = MutableLiveData<Boolean>()

    var currentNoItem: MutableLiveData<Boolean>
        get() = noItem
        set(noItemBoolean) {
            noItem.value = noItemBoolean.value
        }

    /**
     * Clears extras, items, note and the no-item flag to null, but currentVerifiedBy is not
     * touched and keeps its last value across a reset.
     */
    fun reset() {
        this.currentExtra.value = null
        this.currentItem.value = null
        this.currentNote.value = null
        this.currentNoItem.value = null
    }
}
