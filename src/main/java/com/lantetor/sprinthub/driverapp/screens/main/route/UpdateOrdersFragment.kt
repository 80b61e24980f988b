/*
 * Shows a dialog listing the cancelled stops the driver has not yet seen, reads them aloud, and
 * reports them as read when acknowledged. On start it observes the stops LiveData from driverView.
 * Each emission refilters the cancelled stops into values, then rebuilds the spoken text, the
 * adapter and the title. The acknowledge button sends whatever values holds from the latest
 * emission, so stops cancelled after that emission are not included.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.SetStatusForOrders
import com.lantetor.sprinthub.driverapp.models.enum_.VoiceNotificationType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteToDestinations
import com.lantetor.sprinthub.driverapp.models.local.TextToSpeechSettingsEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseDialogFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ListCancelledOrdersAdapter
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton

class UpdateOrdersFragment : BaseDialogFragment() {
    companion object {
        const val TAG = "UpdateOrdersFragment"
        /**
         * A new dialog is added only when none with TAG is attached, so repeated calls never stack
         * duplicates.
         */
        fun show(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) == null) {
                UpdateOrdersFragment().show(fm.beginTransaction(), TAG)
            }
        }
    }

    private var list: ListCancelledOrdersAdapter? = null
    private var values: ArrayList<DestinationEnt> = arrayListOf()

    //DB
    private var getStopsObserver: LiveData<RouteToDestinations>? = null

    //Vars
    private var profile: ProfileEnt? = RouteFragment.profile
    /**
     * Both are read from RouteFragment's companion once, when this fragment is constructed.
     */
    private var textToSpeech: ArrayList<TextToSpeechSettingsEnt> = RouteFragment.textToSpeech

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_update_orders, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val acknowledge = requireView().findViewById<PrimaryColorButton>(
                R.id.updateOrdersAcknowledge)
        acknowledge.setOnClickListener {
            context?.let { acknowledge(it) } ?: return@setOnClickListener
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { largeScreen(it) }
        // Observation is registered here and removed in onPause.
        getList()
    }

    override fun onPause() {
        super.onPause()
        getStopsObserver?.removeObservers(this)
    }

    //List
    private fun getList() {
        getStopsObserver = driverView?.stops
        getStopsObserver?.observe(this, { stops ->
            stops?.stops?.cancelled?.let { cancelled ->
                values = ArrayList(cancelled.filter { !it.seen })
                // Without a context the emission is dropped, leaving values updated but the list
                // and title unchanged.
                context?.let { updateList(it) } ?: return@observe
            }
        })
    }

    private fun updateList(context: Context) {
        // Speech is queued only when a cancelled-order template exists. Each stop fills the
        // <order_type> and <customer> placeholders, falling back to the regular and unnamed
        // strings. For two stops, two filled sentences are joined with period_space into one
        // utterance.
        VoiceNotificationType.CANCELLED_ORDER.data.getDynamicContent(textToSpeech)?.let { content ->
            val regular = context.getString(R.string.regular)
            val unnamed = context.getString(R.string.unnamed)
            val list = values.map {
                val order = it.orders.firstOrNull()
                val orderType = order?.orderType?.description ?: regular
                val customer = it.contact?.getTitle(context, profile?.edition) ?: unnamed
                content
                        .replace("<order_type>", orderType)
                        .replace("<customer>", customer)
            }
            speakQueueAdd(StringUtils.separator(list, context.getString(R.string.period_space)))
        }

        // If there is no profile edition, a fixed edition string resource is used instead.
        val edition = profile?.edition ?: context.getString(R.string.edition_hello_fresh)
        list = ListCancelledOrdersAdapter(context, edition = edition, values = values)
        requireView().findViewById<ListView>(R.id.updateOrdersList).adapter = list

        val title = requireView().findViewById<TextView>(R.id.updateOrdersTitle)
        // The plural title is used only for two or more stops, so zero or one stop gives the
        // singular.
        title.text = context.getString(
                if (values.size > 1) R.string.cancelled_orders
                else R.string.cancelled_order
        )
    }

    //Actions
    private fun acknowledge(context: Context) {
        Loader.showLoading(context, context.getString(R.string.acknowledging_cancelled_orders))
        // Each stop contributes its first order's company name, and a missing one is logged as
        // "null".
        val list = values.map { it.orders.firstOrNull()?.contact?.company?.name }
        writeLog(TAG, "Acknowledge cancelled orders: ${list.joinToString(",")}")
        // The loader stays up and the dialog stays open until this callback runs.
        // dismissAllowingStateLoss lets the dismissal proceed even after state has been saved.
        SetStatusForOrders.hasRead(context, values) {
            Loader.hideLoading()
            dismissAllowingStateLoss()
        }
    }
}
