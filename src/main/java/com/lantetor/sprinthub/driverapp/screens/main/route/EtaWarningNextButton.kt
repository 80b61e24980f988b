/*
 * Acts when the ETA warning screen's next button is pressed: it shows a loader and asks
 * RouteFragment to create the ETA code. It passes the lock flag as read from etaLock at press
 * time, then leaves EtaWarningResult to hide the loader and choose what follows.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import androidx.fragment.app.Fragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.Loader
import kotlin.jvm.internal.Ref

class EtaWarningNextButton (val routeFragment: RouteFragment, private val context: Context, private val isExecute: Boolean, val etaLock: Ref.BooleanRef, val callback: (Boolean) -> Unit): (Fragment, Int, Boolean) -> Unit {
    override fun invoke(etaWarningFragment: Fragment, destinationId: Int, lockEta: Boolean) {
        Loader.showLoading(context, context.getString(R.string.route_generating_eta))
        etaWarningFragment.context?.let {
            routeFragment.createEtaCode(it, isExecute, etaLock.element, EtaWarningResult(this, destinationId, etaWarningFragment))
        }
    }
}
