/*
 * Builds the navigation action from the notes screen to the summary screen, carrying the tenant
 * and an optional pickup note. Instances come only from the companion factory, because the outer
 * constructor is private.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lantetor.sprinthub.driverapp.R

class LpNotesFragmentDirections private constructor() {
  private data class ActionLpNotesFragmentToLpSummaryFragment(
    val tenant: String,
    val pickupNotes: String?
  ) : NavDirections {
    /**
     * This is the same action id that goToSummary in LpNotesFragment navigates with.
     */
    override fun getActionId(): Int = R.id.action_lpNotesFragment_to_lpSummaryFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("tenant", this.tenant)
      // A null pickupNotes is still written, so the key is always present in the bundle.
      result.putString("pickupNotes", this.pickupNotes)
      return result
    }
  }

  companion object {
    fun actionLpNotesFragmentToLpSummaryFragment(tenant: String, pickupNotes: String?):
        NavDirections = ActionLpNotesFragmentToLpSummaryFragment(tenant, pickupNotes)
  }
}
