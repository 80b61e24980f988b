/*
 * Lets the driver enter an override code and an optional manager note, then sends both with the
 * current route id for checking. onStart reads the static fields on RouteFragment to set the route
 * id, show or hide the incident view, fill the hint text and, under debug settings, prefill the
 * code. The Next button and the enter handler on the code field both call verifyManagerAndCode. It
 * opens the update screen only when the result type is OK.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.delivery

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.blind_count.VerifyCode
import com.lantetor.sprinthub.driverapp.models.request.VerifyCodeReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class LdVerifyFragment : BaseFragment() {
  /**
   * Set only in setupTheme from RouteFragment.route; while it stays null, every verify attempt
   * stops with a toast before any request is sent.
   */
  private var routeId: Int? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View =
    inflater.inflate(R.layout.fragment_ld_verify, container, false)

  /**
   * onStart comes after onViewCreated, so requireView() inside setupTheme finds the inflated
   * layout.
   */
  override fun onStart() {
    super.onStart()
    context?.let{ setupTheme(it) }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    requireView().findViewById<Button>(R.id.ldVerifyCancelBtn).setOnClickListener {
      findNavController().popBackStack()
    }

    requireView().findViewById<Button>(R.id.ldVerifyNextBtn).setOnClickListener {
      context?.let{ verifyManagerAndCode(it) }
    }

    // Passes the same verification call that the Next button makes to enterHitListener on the
    // override field.
    requireView().findViewById<EditText>(R.id.ldVerifyOverrideCode).
      enterHitListener{ context?.let{ verifyManagerAndCode(it) } }
    requireView().findViewById<TextView>(R.id.orderIncidentBtn)
      .setOnClickListener { context?.let { it1 -> checkIncident(it1,   R.id.ldVerifyFragment) } }
  }

  private fun verifyManagerAndCode(context: Context) {

    // The local copy lets the null check smart-cast to Int, which the mutable property would not
    // allow.
    val routeId = routeId
    if(routeId == null) {
      showToast(context.getString(R.string.route_id_not_found))
      return
    }
    val overrideCode = requireView().findViewById<EditText>(R.id.ldVerifyOverrideCode)
      .text.toString()
    if(overrideCode.isBlank()) {
      showToast(context.getString(R.string.please_enter_override_code))
      return
    }

    // A blank note becomes null, so the request carries no note rather than whitespace.
    val managerNote = requireView().findViewById<EditText>(R.id.ldVerifyManagerNote)
      .text.toString().ifBlank { null }

    Loader.showLoading(context, context.getString(R.string.delivery_verify_override_loader))
    // The loader is hidden before branching, so it closes on both success and failure.
    VerifyCode.execute(context, VerifyCodeReq(overrideCode, routeId, managerNote)){ result ->
      Loader.hideLoading()
      if (result.type == ApiResultType.OK) {
        // When isActive returns false, the OK result causes no navigation.
        if(isActive(R.id.ldVerifyFragment))
          findNavController().navigate(R.id.action_ldVerifyFragment_to_ldUpdateFragment)
      } else {
        // A failure without a server message, for example errorMessage null, shows the generic
        // network_error text.
        val errorMsg = result.errorMessage ?: context.getString(R.string.network_error)
        showToast(errorMsg)
      }
    }
  }

  private fun setupTheme(context: Context) {
    ViewUtils.company(context, requireView().findViewById(R.id.ldVerifyNextBtn))

    val route = RouteFragment.destination
    val showIncident = RouteFragment.showIncident
    // When showIncident is false, the incident view keeps its layout visibility. Only orders with
    // incidentSent exactly false count, so orders marked true or null give GONE.
    if (showIncident){
      val orders = route?.orders
      if (orders?.any{it.incidentSent == false} == true) {
        requireView().findViewById<View>(R.id.ldVerifyIncidentView)?.visibility = View.VISIBLE
      } else {
        requireView().findViewById<View>(R.id.ldVerifyIncidentView)?.visibility = View.GONE
      }
    }
    val dispatcher = RouteFragment.route
    if (dispatcher != null) {
      routeId = dispatcher.id

      requireView().findViewById<TextView>(R.id.SdPackageIdText)?.apply {
        // Only update the text if the view exists
        text = String.format(
          context.getString(R.string.delivery_verify_hint),
          dispatcher.routeTemplateName
        )
      }

      // The override field is prefilled only when showBlindCount is true and blindCountCode is
      // non-null.
      debuggingPref?.let {
        if (it.showBlindCount) {
          debuggingPref?.blindCountCode?.let {
            requireView().findViewById<EditText>(R.id.ldVerifyOverrideCode).setText(it)
          }
        }
      }
    }
  }
}
