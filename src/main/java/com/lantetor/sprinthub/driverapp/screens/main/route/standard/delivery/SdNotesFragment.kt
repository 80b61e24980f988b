/*
 * Shows the delivery notes for the current stop as a list and moves the driver on once one is
 * picked. getList reads stored notes through GetDeliveryNotes.local first, and only when that
 * yields nothing does getNotes fetch them from the API under a loading indicator and store them
 * via setLocal. setList appends the "other" entry after the notes, and an empty result redirects
 * to the other-notes screen. Picking a note stores its text in transactionView.currentNote, then
 * opens the gallery or the photo screen depending on galleryView.currentImage.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.delivery_note.GetDeliveryNotes
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNoteEmb
import com.lantetor.sprinthub.driverapp.models.local.DeliveryNotesEnt
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.NetworkUtils

class SdNotesFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sd_notes, container, false)
    }

    /**
     * The list is reloaded on every start; with no attached context nothing is loaded.
     */
    override fun onStart() {
        super.onStart()

        context?.let {
           getList(it)
        }
    }

    /**
     * Every failure path hides the loader and passes an empty list to cb, which setList then
     * treats as having no notes. Failure here means no network, a non-OK result, a missing result
     * or setLocal returning null.
     */
    private fun getNotes(cb: (List<DeliveryNotesEnt>) -> Unit){
        val local =  RouteFragment.destination?.orders
        val fNote = RouteFragment.destination?.orders?.firstOrNull()
        fNote?.note

        // Notes built from the route's orders are not handed to the callback; the notes always come from the API.
        val localNotes = local?.filter { it.notesVisibleToDriver && it.note?.content != "" }?.map {
            val content = it.note?.content?:""

            DeliveryNotesEnt(local.indexOf(it), DeliveryNoteEmb(local.indexOf(it), content), 0)}

        context?.let{
            if (!NetworkUtils.isConnected(it)) {
                Log.i("BaseFragment", "NO NETWORK")
                Loader.hideLoading()
                cb(listOf())
                return
            }
            Loader.showLoading(it, getString(R.string.getting_delivery_notes))
            GetDeliveryNotes.execute(
                it
                ,{apiResult ->
                    if (apiResult.type == ApiResultType.OK) {
                        apiResult.data?.result?.let { res ->
                            val getNotesSetLocal = GetDeliveryNotes.setLocal(it, res) { Loader.hideLoading(); cb(res.items) }
                            // A non-null result from setLocal means its callback will deliver the
                            // items, so returning here stops cb from also getting an empty list.
                            if (getNotesSetLocal != null) {
                                return@execute
                            }
                        }
                        Loader.hideLoading()
                        cb(listOf())
                    } else {
                        Loader.hideLoading()
                        cb(listOf())
                    }
                }
            )
        }
    }

    /**
     * Stored notes win: the API is queried only when the local lookup returns an empty list.
     */
    private fun getList(context: Context){
           GetDeliveryNotes.local(context){ res ->
            when(res.isNotEmpty()){
                true -> setList(res)

                else ->
                    getNotes {res ->
                        Loader.hideLoading()
                        setList(res)
                    }
            }
        }

    }

    private fun setList(value: List<DeliveryNotesEnt>){
       // The callbacks can arrive after the view is gone; returning here keeps requireView from
       // throwing.
       if (view == null) return
       activity?.let {
           // The redirect happens only when isActive reports this destination; the list below is
           // still built afterwards.
           if(value.isEmpty() &&
               isActive(R.id.sdNotesFragment)){
               findNavController()
                   .navigate(
                       R.id.action_sdNotesFragment_to_sdOtherNotesFragmentInclusive)
           }

           // For notes with sortOrder 2, 0, 1 the contents are shown in the order 0, 1, 2; only
           // the content text is displayed.
           val sortedList = value.sortedBy { it.sortOrder }.map { it.note.content }
           val res = ArrayList<Any>(sortedList)
           // itemClicked tells this trailing entry apart from the notes only by its text.
           res.add(getString(R.string.other))

           requireView()
               .findViewById<ListView>(R.id.SdNotesList)
               .adapter = ArrayAdapter<Any>(
               it.applicationContext,
               R.layout.list_med_white,
               res
           )

           // Index i maps directly into res, which holds only strings, so the cast succeeds.
           requireView()
               .findViewById<ListView>(R.id.SdNotesList)
               .setOnItemClickListener { _, _, i, _ ->
                   itemClicked(res[i] as String)
               }
       }
    }

    private fun itemClicked(notes: String){
        if(notes != getString(R.string.other)){
            transactionView.currentNote.value = notes
            // A null or empty currentImage both lead to the photo screen; both routes require an
            // attachment and a signature.
            if(galleryView.currentImage.value?.isNotEmpty() == true){
                findNavController().navigate(
                    SdNotesFragmentDirections.actionSdNotesFragmentToGalleryFragment(
                        attachmentRequired = true,
                        hasSignature = true,
                        hasSelectFromDevice = true
                    )
                )

                return
            }

            findNavController().navigate(
                SdNotesFragmentDirections.actionSdNotesFragmentToPhotoFragment(
                    attachmentRequired = true,
                    hasSignature = true,
                    fromSelector = true
                )
            )


            return
        }

        // Choosing the trailing entry leaves currentNote unchanged.
        findNavController().navigate(R.id.action_sdNotesFragment_to_sdOtherNotesFragment)
    }



}
