/*
 * Builds the navigation actions that leave the route screen, with one factory for each
 * destination. Actions without arguments use ActionOnlyNavDirections with just the action id. The
 * lpLocation, ldQuantities and lpClinic actions wrap their argument in a private data class whose
 * getArguments packs it into a fresh Bundle under the argument's name. Because these are data
 * classes, two directions with the same argument compare equal.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class RouteFragmentDirections private constructor() {
  /**
   * Puts tenant under the key "tenant", so the receiving screen must read that same key; a new
   * Bundle is built on every call.
   */
  private data class ActionRouteFragmentToLpLocationFragment(
    val tenant: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_routeFragment_to_lpLocationFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  /**
   * Stores blindCount as an Int under "blindCount"; for example, blindCount 3 yields a Bundle
   * mapping "blindCount" to 3.
   */
  private data class ActionRouteFragmentToLdQuantitiesFragment(
    val blindCount: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_routeFragment_to_ldQuantitiesFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("blindCount", this.blindCount)
      return result
    }
  }

  /**
   * Has the same shape as the lpLocation action but is bound to the lpClinic action id, so both
   * tenant screens read "tenant".
   */
  private data class ActionRouteFragmentToLpClinicFragment(
    val tenant: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_routeFragment_to_lpClinicFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      return result
    }
  }

  /**
   * Callers use these factories because the constructor is private; each call returns a new
   * NavDirections to pass to navigate.
   */
  companion object {
    fun actionRouteFragmentToDirectionFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_directionFragment)

    fun actionRouteFragmentToPhoneNumberFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_phoneNumberFragment)

    fun actionRouteFragmentToLpLocationFragment(tenant: String): NavDirections =
        ActionRouteFragmentToLpLocationFragment(tenant)

    fun actionRouteFragmentToSpScannerFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_spScannerFragment)

    fun actionRouteFragmentToSdScannerFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_sdScannerFragment)

    fun actionRouteFragmentToLdQuantitiesFragment(blindCount: Int): NavDirections =
        ActionRouteFragmentToLdQuantitiesFragment(blindCount)

    fun actionRouteFragmentToLdUpdateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_ldUpdateFragment)

    fun actionRouteFragmentToLpClinicFragment(tenant: String): NavDirections =
        ActionRouteFragmentToLpClinicFragment(tenant)

    fun actionRouteFragmentToLpOrderNoteFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_lpOrderNoteFragment)

    fun actionRouteFragmentToLpUpdateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_lpUpdateFragment)

    fun actionRouteFragmentToRouteVehicleChecklist(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_routeVehicleChecklist)

    fun actionRouteFragmentToRouteStopDetails(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routeFragment_to_routeStopDetails)
  }
}
