/*
 * Lists the routes a driver can take, grouped by load day, and lets the driver make one of them
 * active. On every start, getList reads the locally stored active route id and fetches the
 * available routes. processList then converts them to local time, sorts and groups them into
 * values, and setList shows them in an expandable list. Tapping an inactive route asks for
 * confirmation. On OK, setActiveRoute updates the server, and getStops downloads the route's
 * stops. Only when that route has destinations and the chosen id does setLocal store it and mark
 * it active in values. A shared loader is shown and hidden around each network step.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetAvailable
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.GetStops
import com.lantetor.sprinthub.driverapp.models.api.endpoints.route.SetActive
import com.lantetor.sprinthub.driverapp.models.request.SetActiveReq
import com.lantetor.sprinthub.driverapp.models.response.AvailableRoute
import com.lantetor.sprinthub.driverapp.models.response.AvailableRoutes
import com.lantetor.sprinthub.driverapp.models.response.GetAvailableRouteRes
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResponse
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResult
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ItemsTotalCount
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.views.adapters.ExpandableListAnyAdapter

class SelectRouteFragment : BaseFragment() {

    /**
     * Null until setList builds it, so setLocal's refresh is skipped if no list was ever shown.
     */
    private var list: ExpandableListAnyAdapter? = null
    /**
     * Groups behind the adapter; setLocal changes their isActive flags in place and then notifies
     * the adapter. Cleared on each GetAvailable response so that reloads do not duplicate groups.
     */
    var values: ArrayList<AvailableRoutes> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_route, container, false)


        return view
    }

    override fun onStart() {
        super.onStart()

        // Runs on every onStart, so coming back to this screen reloads the list from the server.
        getList()
    }

    /**
     * Changes the route on the server first; only on OK does it go on to getStops, which shows its
     * own loader. It uses the fragment's current context, so nothing follows if the fragment has
     * been detached meanwhile.
     */
    private fun setActiveRoute(ctx: Context, id: Int) {
        writeLog("BaseFragment", "Changing route to Route #$id")

        Loader.showLoading(ctx, ctx.getString(R.string.updating_active_route))

        SetActive.execute(ctx, SetActiveReq(id)) { result ->
            if (result.type == ApiResultType.OK) {
                Loader.hideLoading()

                context?.let {
                    getStops(it, id)
                }
            } else {
                Loader.hideLoading()

                showToast(result.errorMessage ?: ctx.getString(R.string.network_error))
            }
        }

    }

    /**
     * Marks only the route whose id matches as active and every other route in every group as
     * inactive. For example, with id 7, route 7 becomes true and route 3 false. The map calls are
     * run only for this side effect.
     */
    private fun setLocal(ctx: Context, id: Int) {
        SetActive.setLocal(ctx) {
            Loader.hideLoading()

            values.map { routes ->
                routes.routes.map {
                    it.isActive = (it.id == id)
                }
            }

            list?.notifyDataSetChanged()
        }
    }

    /**
     * Checks the downloaded route before storing anything locally; on any failure, only an error
     * toast is shown.
     */
    private fun getStops(ctx: Context, id: Int) {
        Loader.showLoading(ctx, ctx.getString(R.string.getting_route))

        GetStops.execute(ctx) { result ->
            if (result.type == ApiResultType.OK) {
                // Hides the loader and returns from the callback if the fragment has lost its
                // context by the time stops arrive.
                val route = result.data?.result?.toRouteEnt(this.context ?: run { Loader.hideLoading(); return@execute })

                // Written before the check below, so the route type is stored even when the route
                // is then rejected.
                getStopsPref.routeType = route?.routeType?.routeTypeCode

                // Needs at least one destination and the requested id; for example, asking for 12
                // and receiving 15 ends in the toast below.
                if (route?.destinations?.isNotEmpty() == true && (id == route.id)) {
                    setLocal(ctx, id)

                    writeLog("BaseFragment", "Changing route to Route #$id is success")

                    GetStops.setLocal(ctx, route) {
                        Loader.hideLoading()
                    }
                } else {
                    Loader.hideLoading()

                    showToast(result.errorMessage ?: ctx.getString(R.string.network_error))
                }
            } else {
                Loader.hideLoading()

                showToast(result.errorMessage ?: ctx.getString(R.string.network_error))
            }
        }
    }

    /**
     * Appends to values without clearing it; getList clears it first. Because the routes are
     * sorted before groupBy, which keeps first-seen order, groups come out by day in ascending
     * order. For example, three routes on two days give two groups. Does nothing if the fragment
     * has no context.
     */
    fun processList(items: List<GetAvailableRouteRes>, active: Int?) {
        context?.let { ctx ->
            val newList = items
                .map { it.toGmt(ctx) }
                .sortedBy { it.loadDate }
                .groupBy { StringUtils.getYearMonthDay(it.loadDate) }

            for ((date, items) in newList) {
                val availableRoutes = items.map { it.toAvailableRoute(active) }
                values.add(AvailableRoutes(date, availableRoutes))
            }
        }
    }

    /**
     * Passes on the locally stored active route id, which may be null, to mark the matching route
     * when the list is built.
     */
    private fun getActiveRoute(ctx: Context, callback: (Int?) -> Unit){
        GetStops.idLocal(ctx){
            callback(it)
        }
    }

    /**
     * The loader is hidden and values cleared as soon as the response arrives, before any branch
     * runs.
     */
    private fun getList() {
        context?.let { ctx ->
            Loader.showLoading(ctx, getString(R.string.getting_available_route))

            getActiveRoute(ctx){ active ->
                GetAvailable.execute(ctx) { result: ApiResult<ApiResponse<ItemsTotalCount<GetAvailableRouteRes>>> ->
                    Loader.hideLoading()
                    values.clear()

                    if (result.type == ApiResultType.OK) {
                        // Stops before touching the view once the fragment has lost its activity,
                        // since view!! is used below.
                        if (activity == null) return@execute
                        var visibility = View.INVISIBLE
                        val list = result.data?.result?.items

                        // A null or empty list shows the no-route message; otherwise the message
                        // is set to INVISIBLE.
                        if (list.isNullOrEmpty()) {
                            updateNoRouteView()
                            visibility = View.VISIBLE
                        } else {
                            processList(list, active)
                            setList()
                        }

                        view!!.findViewById<View>(R.id.noAvailableRoute).visibility =
                            visibility
                    } else {
                        if (activity == null) return@execute

                        val noAvailableRoute: View = view!!.findViewById(R.id.noAvailableRoute)
                        var visibility = View.INVISIBLE

                        // A failure whose message text equals route_error_no_route is treated as
                        // "no routes" rather than as a network error.
                        if (result.errorMessage == getString(R.string.route_error_no_route)) {
                            updateNoRouteView()
                            visibility = View.VISIBLE
                        } else {
                            showToast(result.errorMessage ?: getString(R.string.network_error))
                        }

                        noAvailableRoute.visibility = visibility
                    }
                }
            }
        }
    }

    fun updateNoRouteView() {
        // Chooses the laboratory wording only when the profile edition equals edition_antech; a
        // null profile gives the standard text.
        val isLaboratory = DashboardFragment.profile?.edition == getString(R.string.edition_antech)

        view!!.findViewById<TextView>(R.id.noRouteTitle)?.text =
            getString(if (isLaboratory) R.string.no_route_found_laboratory else R.string.no_route_found_standard)
        view!!.findViewById<TextView>(R.id.noRouteSubtitle)?.text =
            getString(if (isLaboratory) R.string.no_route_found_laboratory_message else R.string.no_route_found_standard_message)
    }

    fun setList() {
        activity?.let { act ->
            if (values.isEmpty()) {
                showToast(getString(R.string.no_route_found))
                return
            }


            list = ExpandableListAnyAdapter(
                    act.applicationContext,
                    R.layout.list_child_date,
                    R.layout.list_group_date,
                    values,
                    DashboardFragment.profile?.edition
            )

            view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList).setAdapter(list)

            var hasCurrentRoute = false
            // Expand every group that holds an active route and select that route
            values.forEachIndexed { x, routes ->
                for (y in routes.routes.indices) {
                    if (routes.routes[y].isActive) {
                        view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
                                .expandGroup(x)
                        view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
                                .setSelection(y)
                        view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
                                .requestFocus()
                        hasCurrentRoute = true
                        break
                    }
                }
            }

            // With no active route, the first (earliest) group is opened instead.
            if (!hasCurrentRoute) {
                if (values.isNotEmpty()) {
                    view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList)
                            .expandGroup(0)
                }
            }

            // Returning true consumes the click.
            view!!.findViewById<ExpandableListView>(R.id.availableRouteExpandList).setOnChildClickListener { v, p1, groupPosition, childPosition, id ->
                val item = values[groupPosition].routes[childPosition]

                // An active route is not set again; a toast shows its id and template name
                // instead.
                if (!item.isActive){
                    context?.let {
                        showDialog(it, item)
                    }
                }else{
                    showToast(String.format(getString(R.string.route_currently_active), item.id, item.routeTemplateName))
                }
                true
            }

        }
    }

    /**
     * The title combines the route label, id and template name through str_colon_str_dash_str.
     * Only the positive button triggers an action here.
     */
    private fun showDialog(ctx: Context, availableRoute: AvailableRoute) {
        Dialogs.showConfirmation(
                ctx,
                String.format(ctx.getString(R.string.str_colon_str_dash_str), ctx.getString(R.string.route), availableRoute.id.toString(), availableRoute.routeTemplateName),
                ctx.getString(R.string.set_active_route),
                positiveButton = ctx.getString(R.string.ok),
                negativeButton = ctx.getString(R.string.cancel),
                listener = DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Uses the fragment's context at click time, so a detached fragment
                            // ignores the confirmation.
                            context?.let {
                                setActiveRoute(it, availableRoute.id)
                            }
                        }
                    }
                }
        )
    }
}
