/*
 * Shows the summary of a laboratory pickup and sends it to the server. Destination, profile and
 * packages come from RouteFragment's shared fields, and the notes, extras and photos come from
 * transactionView and galleryView. onViewCreated hides the knock-and-tag and lock-box rows
 * according to profile settings and wires up the buttons, while onStart fills in the screen and
 * builds the details and items lists that submit sends. submit asks verify for a request, uploads
 * any photos, then creates the pickup. If the driver is too far away, verify opens the proximity
 * warning screen, and the companion flag proximityValid records when that check has been passed
 * over.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.laboratory.CreateLaboratoryPickup
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.AddMultipleOrderStatusAttachment
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.GenerateProximityCode
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ItemsDetailsEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.request.CreateLaboratoryPickupReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateProximityCodeReq
import com.lantetor.sprinthub.driverapp.models.request.PickupExtra
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.models.shared.ButtonFragment
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.ProximityWarningFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Formulas
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.views.adapters.ListItemAdapter

class LpSummaryFragment : BaseFragment() {

    companion object {
        const val TAG = "LpSummaryFragment"
        /**
         * Lives in the companion, so all instances share it. The warning's fail callback sets it
         * to true so that the next submit skips the distance check, and onDestroy clears it.
         */
        var proximityValid = false
    }

    /**
     * Set in setupView from the destination's first order. While it is null, verify rejects every
     * submit with a toast.
     */
    private var orderId: Int? = null
    /**
     * Captured once when the fragment is created, so later changes to RouteFragment.destination
     * are not seen here, although setupTheme reads the shared field directly.
     */
    private var destination: DestinationEnt? = RouteFragment.destination
    private var profile: ProfileEnt? = RouteFragment.profile
    /**
     * Adjusted copy of the transaction extras, rebuilt on each setupView and passed as the first
     * argument of the pickup request.
     */
    private var details : ArrayList<PickupExtra> = arrayListOf()
    /**
     * Packages with a positive quantity, filled only when the no-item flag is false and sent
     * through each element's pickUp().
     */
    private var items : ArrayList<ItemsDetailsEnt> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lp_summary, container, false)
    }

    /**
     * Runs on every return to this screen, for example after the proximity warning is popped, so
     * the labels, details and items are rebuilt from the current shared values.
     */
    override fun onStart() {
        super.onStart()
        context?.let { c -> setupTheme(c) }
        context?.let { c -> setupView(c) }
    }

    override fun onDestroy() {
        super.onDestroy()
        proximityValid = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each setting is a base64 string holding a JSON boolean. A setting that is missing, fails
        // to decode or fails to parse counts as false, so the row stays visible. A value that
        // decodes to true hides the row.
        GetProfile.local(requireContext()){p->
            if (p != null) {
                val skipKt = p.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SKIP_KNOCK_AND_TAG.value }?.value
                val value = StringUtils.base64DecodeString(skipKt)
                // The try/catch turns malformed JSON into null, and the elvis operator then
                // defaults it to false.
                val isSkipKt = try{ value?.let { Gson().fromJson(it, Boolean::class.java) } }catch(_: Exception){null} ?: false

                val skipLb = p.appSettings?.items?.firstOrNull { it.attribute == AppSettings.SKIP_LOCK_BOX.value }?.value
                val lbValue = StringUtils.base64DecodeString(skipLb)
                val isSkipLb = try{ lbValue?.let { Gson().fromJson(it, Boolean::class.java) } }catch(_: Exception){null} ?: false

                if(isSkipKt) {
                    requireView().findViewById<RelativeLayout>(R.id.lpDetailsKtView).visibility =
                        View.GONE
                }else{
                    requireView().findViewById<RelativeLayout>(R.id.lpDetailsKtView).visibility =
                        View.VISIBLE
                }

                if(isSkipLb){
                    requireView().findViewById<RelativeLayout>(R.id.lpDetailsLbView).visibility = View.GONE
                }else{
                    requireView().findViewById<RelativeLayout>(R.id.lpDetailsLbView).visibility = View.VISIBLE
                }
            }
        }

        // Cancel goes back one screen without sending anything.
        view.findViewById<Button>(R.id.lpSummaryCancelBtn)
            .setOnClickListener {
                findNavController().popBackStack()
            }

        view.findViewById<Button>(R.id.lpSummarySubmitBtn)
            .setOnClickListener {
                context?.let { c -> submit(c) }
            }

        view.findViewById<TextView>(R.id.orderIncidentBtn)
            .setOnClickListener {
                // Passes this screen's destination id so the incident flow can tell where it was
                // opened from.
                context?.let { c -> checkIncident(c,R.id.lpSummaryFragment) }
            }
    }

    private fun submit(context: Context){
        // The distance check is wanted only while it has not been passed over, and only when
        // PROXIMITY_LOCK_SEND_PICKUP decodes to true. For example, with proximityValid false and
        // the setting absent, isLocked is false, so proximity becomes false and the check is
        // skipped.
        var proximity = !proximityValid
        if(proximity){
            val lockSetting = profile?.appSettings?.items?.firstOrNull { it.attribute == AppSettings.PROXIMITY_LOCK_SEND_PICKUP.value }?.value
            val value = StringUtils.base64DecodeString(lockSetting)
            val isLocked = try{ value?.let { Gson().fromJson(it, Boolean::class.java) } }catch(_: Exception){null} ?: false
            if(!isLocked) proximity = false
        }

        // A null from verify means it already showed a toast or opened the proximity warning, so
        // nothing is sent.
        val req = verify(context,proximity) ?: return
        val currentRequests = listOf(req).distinct()

        // An empty list picks the loading text that mentions only the details.
        val currentBitmap = galleryView.currentImage.value ?: arrayListOf()

        writeLog(TAG, "on tap submit")
        Loader.showLoading(context, context.getString(if(currentBitmap.isEmpty()) R.string.sending_pickup_details else R.string.sending_pickup_details_and_attachment))
        // Photos are stored against the order ids first, and the results are then handed to
        // CreateLaboratoryPickup. The loader is hidden only in that inner callback, so it covers
        // both steps.
        AddMultipleOrderStatusAttachment.local(context,currentBitmap, currentRequests.map { it.orderId }){ reqs->
            CreateLaboratoryPickup.enqueue(context,currentRequests,reqs){ data ->
                Loader.hideLoading()
                if(data) {
                    if (activity != null) {
                        writeLog(TAG, "on redirection to route screen")
                        // Navigates only if this fragment is still the current destination, and
                        // then returns to the route screen while keeping it on the stack.
                        if (isActive(R.id.lpSummaryFragment))
                            findNavController().popBackStack(R.id.routeFragment, false)
                    }
                } else {
                    writeLog(TAG, "Failed to pickup.")
                    // On failure the user stays here with the entered data, so tapping submit
                    // again repeats both steps.
                    showToast("Sending pickup data to server failed. Please try again")
                }
            }
        }
    }

    /**
     * The checks run in order: order id, current location, non-empty details, and then distance if
     * proximity is true. Each failed check shows its own toast and returns null.
     */
    private fun verify(context: Context,proximity: Boolean): CreateLaboratoryPickupReq? {
        val oId = orderId
        return when{
            oId != null -> {
                val current = loginPref.currentLocation
                if(current != null){
                    if(details.isNotEmpty()){
                        val dest = details
                        var isEarly = false
                        if(proximity) {
                            val coordinate = destination?.contact?.address
                            if(coordinate != null) {
                                val proximity = coordinate.geocode
                                if (proximity != null) {
                                    // For example, with a maxDistance of 100 and a computed
                                    // distance of 150, isEarly becomes true and no request is
                                    // built. A missing address or geocode skips the check
                                    // entirely.
                                    val distance = Formulas.distance(current, proximity)
                                    if (distance > coordinate.maxDistance) {
                                        writeLog(TAG,"proximity lock triggered. current: $current, destination: $proximity")
                                        isEarly = true
                                    }
                                }
                            }
                        }
                        // Returns null after opening the warning. The driver reaches a request
                        // only by validating or dismissing the warning and submitting again.
                        if(isEarly){
                            proximityWarning(context)
                            null
                        }else {
                            val date = DateUtils.currentUtc(context)
                            val items = this.items.map { d -> d.pickUp() }
                            // The note may be null and is passed through as is.
                            val comment = transactionView.currentNote.value

                            CreateLaboratoryPickupReq(
                                dest,
                                current,
                                items,
                                oId,
                                date,
                                comment
                            )
                        }
                    }else {
                        showToast(context.getString(R.string.pickup_details_not_found))
                        null
                    }
                }else {
                    showToast(context.getString(R.string.current_location_not_found))
                    null
                }
            }
            else -> {
                showToast(context.getString(R.string.pickup_order_id_not_found))
                null
            }
        }
    }

    /**
     * The two callbacks reach the warning screen through the static ProximityWarningFragment.flag,
     * which is set just before navigating. They receive that screen's fragment and view id, not
     * this one.
     */
    private fun proximityWarning(context: Context){
        val successCallback = ButtonFragment(null){ f,viewId,_ ->
            val fc = f.context
            if(fc!=null) {
                // The loader uses this fragment's context, while the code request uses the warning
                // fragment's context.
                Loader.showLoading(context, context.getString(R.string.route_generating_proximity))
                setProximity(fc) { s ->
                    Loader.hideLoading()
                    if (s) {
                        if(isActive(viewId))
                            // Moves from the warning to code validation only when a code was
                            // generated and the warning is still showing.
                            f.findNavController().navigate(R.id.action_proximityWarningFragment_to_proximityValidationFragment)
                    }
                }
            }
        }

        val failCallback = ButtonFragment(null){ f,viewId,_ ->
            if(isActive(viewId)) {
                // Marks the check as passed over, so that after popping back here the next submit
                // sends without measuring distance.
                proximityValid = true
                f.findNavController().popBackStack()
            }
        }

        // Skips the warning if the fragment is detached or no longer the current screen.
        if(activity != null){
            if(isActive(R.id.lpSummaryFragment)) {
                val message = context.getString(R.string.destination_proximity_message_laboratory)

                speakQueueAdd(message)

                ProximityWarningFragment.flag =
                    ArrivalWarningFlag(
                        message,
                        successCallback,
                        failCallback
                    )
                findNavController().navigate(R.id.proximityWarningFragment)
            }
        }
    }


    /**
     * Requests a proximity code for the destination's first order, using the current location and
     * UTC time. Any OK result reports true. Every other path reports false, and all of them except
     * a null destination also show a toast.
     */
    fun setProximity(context: Context, success : (Boolean)->Unit){
        val server = ServerPreferences.getInstance(context).data
        val type = server?.type
        val currentDestination = destination
        if(currentDestination != null){
            val current = loginPref.currentLocation
            if(current != null){
                val firstOrder = currentDestination.orders.firstOrNull()
                if(firstOrder != null){
                    val req = GenerateProximityCodeReq(firstOrder.id,current,DateUtils.currentUtc(context))
                    GenerateProximityCode.execute(context,req){res->
                        when(res.type){
                            ApiResultType.OK -> {
                                // On non-production servers the generated code, or the not-found
                                // text, is shown in a long toast.
                                if (type != ServerType.PRODUCTION.data.type) {
                                    val message = res.data?.result?.let {
                                        String.format(
                                            context.getString(R.string.validation_code_display),
                                            it
                                        )
                                    } ?: context.getString(R.string.not_found)
                                    showToastLong(message)
                                }
                                success(true)
                            }
                            else -> {
                                val message = res.errorMessage ?: context.getString(R.string.network_error)
                                showToast(message)
                                success(false)
                            }
                        }
                    }
                }else{
                    showToast(context.getString(R.string.destination_orders_not_found))
                    success(false)
                }
            }else{
                showToast(context.getString(R.string.current_location_not_found))
                success(false)
            }
        }
        else success(false)
    }

    private fun setupView(context: Context){
        destination?.let { pickup->
            val packages = RouteFragment.packages
            requireView().findViewById<TextView>(R.id.targetTitleTxt)?.let{ v->
                val name = pickup.contact?.getTitle(context.applicationContext,context.getString(R.string.edition_antech)) ?: context.getString(R.string.unnamed)
                v.text = name
            }
            requireView().findViewById<TextView>(R.id.targetSubtitleTxt)?.let{ v->
                val address = pickup.contact?.address?.getAllAddress(context.applicationContext) ?: context.getString(R.string.unnamed)
                v.text = address
            }
            // Without an order the user is told at once, and a later submit is refused by verify.
            orderId = pickup.orders.firstOrNull()?.id ?: run{
                showToast(context.getString(R.string.order_not_found))
                null
            }

            // Applied to all four value labels only when extras exist.
            val green = context.resources.getColor(R.color.sd_dark_grey)
            val circleO = context.getString(R.string.fa_circle_o)
            val thickCircleO = context.getString(R.string.fa_check_circle_o)
            val extra = transactionView.currentExtra.value
            if(extra != null) {
                requireView().findViewById<RelativeLayout>(R.id.lpDetailsContactView).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.lpDetailsItView).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.lpSummaryContact).setTextColor(green)
                requireView().findViewById<TextView>(R.id.lpSummaryKt).setTextColor(green)
                requireView().findViewById<TextView>(R.id.lpSummaryLb).setTextColor(green)
                requireView().findViewById<TextView>(R.id.lpSummaryIt).setTextColor(green)

                // An empty contact value shows the none text instead of a blank label.
                extra.firstOrNull { it.type == LpLocationFragment.coExtra }?.let { c ->
                    requireView().findViewById<TextView>(R.id.lpSummaryContact).text =
                        if (c.value.isNotEmpty()) c.value else context.getString(R.string.none)
                }
                // Knock-and-tag and lock box show a checked circle only when the value exactly
                // equals the str_true string, and an empty circle otherwise.
                extra.firstOrNull { it.type == LpLocationFragment.ktExtra }?.let { c ->
                    requireView().findViewById<TextView>(R.id.lpSummaryKt).text =
                        if (c.value == context.getString(R.string.str_true)) thickCircleO else circleO
                }
                extra.firstOrNull { it.type == LpLocationFragment.lbExtra }?.let { c ->
                    requireView().findViewById<TextView>(R.id.lpSummaryLb).text =
                        if (c.value == context.getString(R.string.str_true)) thickCircleO else circleO
                }

                // Clearing first keeps repeated onStart calls from piling up duplicate extras.
                details.clear()
                details.addAll(extra)

                // A false lock box is replaced in place by an nlbExtra marked true. For example,
                // [co, kt=false, lb=false] becomes [co, kt=false, nlb=true], and the next step
                // turns it into [co, nlb=true].
                details.firstOrNull { it.type == LpLocationFragment.lbExtra }?.let { d->
                    if(d.value == context.getString(R.string.str_false)){
                        details[details.indexOf(d)] = PickupExtra(LpLocationFragment.nlbExtra,context.getString(R.string.str_true))
                    }
                }

                // A false knock-and-tag is dropped from the request rather than sent.
                details.firstOrNull { it.type == LpLocationFragment.ktExtra }?.let { d->
                    if(d.value == context.getString(R.string.str_false)){
                        details.remove(d)
                    }
                }
            }

            val noItem = transactionView.currentNoItem.value
            // Only an explicit false builds the list. A null or true value leaves items as they
            // were, which is empty on first display.
            if(noItem == false) {
                //item
                items = ArrayList(packages.filter { it.quantity > 0 })
                // Orders items by sortOrder before they are shown and sent.
                if (items.size > 1) items.sortBy { it.sortOrder }
                val adapter = ListItemAdapter(context,R.layout.list_item_summary, R.id.itemNameSummaryTxt,true, items)
                requireView().findViewById<ListView>(R.id.lpSummaryList)?.adapter = adapter

                // Shows the total quantity across all items, not the number of rows.
                requireView().findViewById<TextView>(R.id.lpSummaryIt)?.let { v ->
                    v.text = items.sumOf { it.quantity }.toString()
                }
            }
        }
    }

    /**
     * The incident row is changed only while RouteFragment.showIncident is set. It is shown if any
     * order of the destination has not yet sent an incident, and hidden otherwise. When the flag
     * is off, the layout's default visibility is left as it is.
     */
    private fun setupTheme(context: Context){
        val c = context.applicationContext
        val summaryBtn = requireView().findViewById<Button>(R.id.lpSummarySubmitBtn)
        ViewUtils.company(c,summaryBtn)

        val pickup = RouteFragment.destination
        if(RouteFragment.showIncident) {
            if (pickup?.orders?.any { !it.incidentSent } == true)
                requireView().findViewById<View>(R.id.lpSummaryIncidentView)?.visibility =
                    View.VISIBLE
            else requireView().findViewById<View>(R.id.lpSummaryIncidentView)?.visibility =
                View.GONE
        }
    }
}
