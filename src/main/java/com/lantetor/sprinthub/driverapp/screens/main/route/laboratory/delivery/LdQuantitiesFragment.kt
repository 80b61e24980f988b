/*
 * Runs the blind count step of a laboratory delivery, where the driver types a count for each
 * package and every row is checked against its expected total. setList fills the list from
 * RouteFragment.destination and stores routeId. checkQuantities then either moves on to a details
 * screen or records a wrong try. Once the tries reach args.blindCount, either when the screen
 * opens or after a miss, confirming showDialogOverride calls generateCode. generateCode sends the
 * entered counts for the route, keeps the returned code and opens the verify screen. State is
 * shared through RouteFragment's static destination and the getStopsPref fields.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.blind_count.GenerateForRoute
import com.lantetor.sprinthub.driverapp.models.api.endpoints.user_event.CreateUserEvent
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.CachedPriorityType
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.UserEventType
import com.lantetor.sprinthub.driverapp.models.request.CreateUserEventReq
import com.lantetor.sprinthub.driverapp.models.request.GenerateForRouteReq
import com.lantetor.sprinthub.driverapp.models.request.RoutePackage
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ItemDetailsTotal
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.CryptUtils
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ListQuantitiesAdapter
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LdQuantitiesFragment : BaseFragment() {

    companion object {
        const val TAG = "LdQuantitiesFragment"
    }

    /**
     * Navigation arguments. blindCount is the try limit that the stored and wrong try counts are
     * compared with.
     */
    internal val args by navArgs<LdQuantitiesFragmentArgs>()

    /**
     * Set only by setList from the destination. It stays null until onStart has run with a
     * destination, and generateCode refuses to send while it is null.
     */
    private var routeId: Int? = null
    /**
     * Replaced on each setList call with the destination's blind count packages. The same list is
     * handed to the adapter.
     */
    private var totalPackages = ArrayList<ItemDetailsTotal>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ld_quantities, container, false)
    }

    /**
     * Both steps run on every start, so the list adapter and the incident view are rebuilt each
     * time the screen comes back into view.
     */
    override fun onStart() {
        super.onStart()
        context?.let {
            setupTheme(it)
            setList(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.ldQuantitiesCancelBtn).apply {
            setOnClickListener { findNavController().popBackStack() }
        }

        view.findViewById<Button>(R.id.ldQuantitiesNextBtn).apply {
            setOnClickListener { checkQuantities() }
        }

        view.findViewById<TextView>(R.id.orderIncidentBtn).apply {
            setOnClickListener {context?.checkIncident(R.id.ldQuantitiesFragment) }
        }

        // The application context is taken before the coroutine starts, so the IO block does not
        // touch the fragment's own context.
        val appContext = requireContext().applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            // Loads the stored try count for the current destination into getStopsPref. A screen
            // opened after the limit was already reached goes straight to the limit dialog: with a
            // blindCount of 3 and 3 stored tries, the dialog shows at once.
            getStopsPref.blindCountTries = DriveDb.getInstance(appContext).driveDao().getBlindCountTryById(RouteFragment.destination!!.id)
            writeLog(TAG, "No of Blind Count tried: ${getStopsPref.blindCountTries}")
            if (getStopsPref.blindCountTries >= args.blindCount) {
                RouteFragment.destination?.let {
                    // The dialog is posted on the main dispatcher because the check runs on IO.
                    // context?.let drops it if the fragment has been detached by then.
                    CoroutineScope(Dispatchers.Main).launch {
                        context?.let { ctx -> showDialogOverride(ctx) }
                    }
                }
            }
        }
    }

    /**
     * Compares every row's entered count with its expected total. The result is stored in
     * blindCountCorrect before branching, and this is also the callback given to the adapter.
     */
    private fun checkQuantities() {
        var allPackagesCorrect = true
        val blindPackagesLayout = view?.findViewById<ListView>(R.id.ldQuantitiesList)
        blindPackagesLayout?.allRows()?.forEach {
            val orderTotalTxt = it.findViewById<EditText>(R.id.itemQtyInp)
            // A blank field is read as the zero string, so a row whose expected total is 0 passes
            // when left empty.
            val inputValue = if (orderTotalTxt.text.toString().isEmpty()) {
                getString(R.string.zero)
            } else {
                orderTotalTxt.text.toString()
            }
            // The row's tag holds the expected total, and the match is a text comparison of the
            // count as the adapter keeps it (a number, so "03" reads "3") with the tag.
            if (inputValue != orderTotalTxt.tag.toString()) {
                allPackagesCorrect = false
            }

            writeLog(
                TAG,
                "tries: ${this.getStopsPref.blindCountTries}, " +
                        "total: ${orderTotalTxt.tag}, blind count: $inputValue"
            )
        }

        getStopsPref.blindCountCorrect = allPackagesCorrect

        // With no destination, a correct count does nothing. Otherwise the stop type setting
        // decides the next screen.
        if (allPackagesCorrect) {
            if (RouteFragment.destination !== null) {
                // The STOP_TYPE setting is lowercased before the compare, so "MeetPoint" also goes
                // to the hand-off details screen. A missing setting falls through to the delivery
                // details.
                if (RouteFragment.destination?.contact?.settings?.firstOrNull(){it.code == ContactSettingsEnum.STOP_TYPE.value}?.value?.lowercase(Locale.getDefault()) == "meetpoint") {
                    findNavController().navigate(R.id.lpHandOffDetailsFragment)
                } else {
                    findNavController().navigate(R.id.action_ldQuantitiesFragment_to_ldDetailsFragment)
                }
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                RouteFragment.destination?.let {
                    // Its result is the wrong try total compared with args.blindCount below. For
                    // example, with a limit of 3 and 1 wrong try, the message shows 2 tries left.
                    val totalWrongTries = it.wrongBlindCount(requireContext())
                    writeLog(
                        TAG,
                        "Blind count failed. Total tries $totalWrongTries/${args.blindCount}"
                    )
                    // Tries left: tell the user how many remain, otherwise the limit dialog is shown
                    if (totalWrongTries < args.blindCount) {
                        context?.let { ctx ->
                            Dialogs.showConfirmation(
                                ctx,
                                getString(R.string.info),
                                String.format(getString(R.string.blind_count_incorrect),(args.blindCount - totalWrongTries).toString()),
                                false,
                                getString(R.string.ok).uppercase(Locale.getDefault()),
                                listener = { _, which ->
                                    when (which) {
                                        DialogInterface.BUTTON_POSITIVE -> {
                                            writeLog(TAG, "Clicked on OK Blind Count failed")
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            )
                        }
                    } else {
                        context?.let { ctx ->
                            showDialogOverride(ctx)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the dialog telling that the blind count limit was reached; confirming it generates a code.
     *
     * @param ctx -- Context holds application dependencies
     */
    internal fun showDialogOverride(ctx: Context) {
        Dialogs.showConfirmation(
            ctx,
            ctx.getString(R.string.blind_count_error),
            ctx.getString(R.string.blind_count_limit_reached),
            false,
            ctx.getString(R.string.ok),
            listener = { _, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        context?.let { generateCode(it) }
                    }
                    else -> {
                    }
                }
            }
        )
    }

    /**
     * Builds the package counts, requests a code for the route and logs a BLIND_COUNT_FAIL user
     * event. It needs routeId from setList and shows a toast instead when routeId is null.
     */
    private fun generateCode(ctx: Context) {
        if (routeId !== null) {
            routeId?.let { routeId ->

                Loader.showLoading(ctx, ctx.getString(R.string.generate_blind_count))

                val routePackages = arrayListOf<RoutePackage>()
                // Counts cached in getStopsPref are reused as they are, so a later call sends the
                // same counts instead of rereading the rows.
                this.getStopsPref.blindCountPackages?.let {
                    routePackages.addAll(it)
                } ?: run {
                    // With no cached counts and no destination, the method returns before any
                    // request or event is sent.
                    RouteFragment.destination?.let { destination ->
                        view?.findViewById<ListView>(R.id.ldQuantitiesList)
                            ?.allRows()?.forEach {
                                val orderTotalTxt = it.findViewById<TextView>(R.id.itemQtyTxt)
                                val orderScannedTxt = it.findViewById<EditText>(R.id.itemQtyInp)
                                // A blank field, or text the adapter can't keep as a number, is
                                // sent as 0; a count beyond Int would throw from toInt.
                                val inputValue = if (orderScannedTxt.text.toString().isEmpty())  0 else orderScannedTxt.text.toString().toInt()

                                // Rows are matched to packages by label text. A package whose name
                                // matches no row is not sent, and a name shared by several
                                // packages adds one entry for each match.
                                for (pack in destination.blindCountList()) {
                                    if (pack.name == orderTotalTxt.text) {
                                        routePackages.add(
                                            RoutePackage(
                                                pack.id,
                                                inputValue
                                            )
                                        )
                                    }
                                }
                            }

                        // The built list is cached before the request, so a retry after a failed
                        // call reuses it.
                        this.getStopsPref.blindCountPackages = routePackages
                    } ?: return
                }

                val req = GenerateForRouteReq(routeId, routePackages)

                // The loader is hidden on every result. The rest runs only while an activity is
                // attached.
                GenerateForRoute.execute(ctx, req) { result: ApiResult<ApiResponse<String>> ->
                    Loader.hideLoading()
                    activity?.run {
                        if (result.type == ApiResultType.OK) {
                            result.data?.result?.let { code ->
                                // save since it was a successful one
                                this@LdQuantitiesFragment.getStopsPref.blindCountPackages = routePackages
                                // The returned code is kept in debuggingPref, and the fragment
                                // moves to the verify screen only when isActive holds for this
                                // fragment's id.
                                this@LdQuantitiesFragment.debuggingPref?.blindCountCode = code

                                if (isActive(R.id.ldQuantitiesFragment)) {
                                    findNavController().navigate(R.id.action_ldQuantitiesFragment_to_ldVerifyFragment)
                                }
                            }
                        } else {
                            // Falls back to the network error text when the result carries no
                            // message.
                            showToast(result.errorMessage ?: ctx.getString(R.string.network_error))
                        }
                    }

                }

                // The event is enqueued in the same call, outside the result callback, so it is
                // queued whatever the code request returns. It carries the route id, the current
                // UTC time and the last known location, if any.
                val location = loginPref.currentLocation
                val req1 = CreateUserEventReq(
                    UserEventType.BLIND_COUNT_FAIL.value,
                    routeId.toString(),
                    DateUtils.currentUtc(ctx.applicationContext),
                    location?.latitude,
                    location?.longitude
                )

                CreateUserEvent.enqueue(ctx, req1, CachedPriorityType.IMPORTANT) {}

            }
        } else {
            showToast(ctx.getString(R.string.route_id_not_found))
        }
    }

    /**
     * Takes routeId and the package list from the destination, ordered by sortOrder, and attaches
     * a new adapter. Nothing changes when the destination is null or the view is gone.
     */
    private fun setList(context: Context) {
        RouteFragment.destination?.let {
            routeId = it.routeId
            totalPackages = it.blindCountList()
            if (totalPackages.size > 1)
                totalPackages.sortBy { it.sortOrder }
            writeLog(TAG, "total packages: $totalPackages")
            view?.findViewById<ListView>(R.id.ldQuantitiesList)
                ?.apply {
                    adapter = ListQuantitiesAdapter(
                        context,
                        R.layout.list_item_inp_quantity,
                        R.id.itemQtyTxt,
                        totalPackages,
                    ) {
                        checkQuantities()
                    }
                }
        }
    }

    /**
     * Applies the company styling to the next button and decides whether the incident view is
     * shown.
     */
    private fun setupTheme(context: Context) {
        view?.findViewById<Button>(R.id.ldQuantitiesNextBtn)
            ?.let { ViewUtils.company(context, it) }

        val order = RouteFragment.destination

        // The incident view is shown only when incidents are enabled and at least one order has no
        // incident sent. The early return keeps it visible, and when incidents are disabled its
        // visibility is left as it was.
        if (RouteFragment.showIncident) {
            order?.orders?.let { orders ->
                if (orders.any { order -> !order.incidentSent }) {
                    view?.findViewById<View>(R.id.ldQuantitiesIncidentView)?.visibility =
                        View.VISIBLE
                    return
                }
            }

            view?.findViewById<View>(R.id.ldQuantitiesIncidentView)?.visibility = View.GONE
        }
    }

    // One row per package, built from the adapter, so packages scrolled out of view count too.
    private fun ListView.allRows() = (0 until count).map { adapter.getView(it, null, this) }

    /**
     * Takes a code from an input dialog and compares its MD5 hash with the stored hash. On a match
     * it flips showBlindCount and refreshes the list adapter. Otherwise it shows an invalid code
     * toast.
     */
    @Suppress("unused")
    private fun toggleDebug(context: Context) {
        Dialogs.inputConfirmation(
            context,
            context.getString(R.string.debug_blind_count),
            context.getString(R.string.enter_debug_code),
            null,
            null,
            false,
            context.getString(R.string.LA_dialog_beta_pos),
            context.getString(R.string.LA_dialog_beta_neg),
            null,
            null,
            inputListener = { which ->
                if (CryptUtils.md5(which) == "46f94c8de14fb36680850768ff1b7f2a") {
                    // A missing flag value is read as false, so the first toggle sets it to true.
                    // The adapter refresh redraws the rows with the new flag.
                    this.debuggingPref?.showBlindCount = !(this.debuggingPref?.showBlindCount ?: false)

                    val view = view?.findViewById<ListView>(R.id.ldQuantitiesList)?.adapter
                    if (view is BaseAdapter)
                        view.notifyDataSetChanged()
                } else {
                    showToast(context.getString(R.string.invalid_debug_code))
                }
            })
    }

}
