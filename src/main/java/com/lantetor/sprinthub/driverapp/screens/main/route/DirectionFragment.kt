/*
 * Offers the driver a choice of external navigation app for the current route destination, which
 * it reads from RouteFragment's shared destination and profile. Each option takes the
 * destination's geocode and formats it into a URI string resource. It wraps that URI in an
 * ACTION_VIEW intent pinned to the chosen app's package and hands it to startIntent. startIntent
 * launches the intent only when an installed activity can handle it, then backs out of this
 * screen. If the profile allows public transport, the Google option opens a travel-mode bottom
 * sheet instead of launching directly.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.UserPreference
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment

class DirectionFragment: BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_direction, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.directionCancelBtn).setOnClickListener {
            findNavController().popBackStack()
        }
        view.findViewById<View>(R.id.directionGoogleBtn).setOnClickListener {
            // The activity is null once the fragment is detached, and then the click does nothing.
            activity?.let { openDirection(it, true) }
        }
        view.findViewById<View>(R.id.directionWazaBtn).setOnClickListener {
            activity?.let { openDirection(it, false) }
        }
    }

    private fun openDirection(fragmentActivity: FragmentActivity, isForGoogleMaps: Boolean) {
        val destination = RouteFragment.destination
        // A missing destination, contact, address or geocode all end here with a toast, and no
        // intent is built.
        val geocode = destination?.contact?.address?.geocode ?: return showToast(
            fragmentActivity.getString(R.string.destination_location_not_found)
        )
        if(isForGoogleMaps) {
            // With no profile loaded, the Google option returns without a toast or any other
            // feedback.
            val profile = RouteFragment.profile ?: return
            // Only the first preference with a matching code counts; a missing list, no match or a
            // null value all read as false.
            val isPublicTransportAllowed = profile.userPreferences?.items?.firstOrNull { up ->
                up.code == UserPreference.ALLOW_PUBLIC_TRANSPORT.value
            }?.value ?: false
            if(!isPublicTransportAllowed) {
                // The Google URI resource is formatted with latitude, longitude and the literal
                // "d", in that order.
                val map = Uri.parse(
                    fragmentActivity.getString(R.string.google_map_uri).format("${geocode.latitude}", "${geocode.longitude}", "d")
                )
                    .let { uri -> Intent(Intent.ACTION_VIEW, uri) }.apply {
                        // Pinning the package keeps other map apps from handling the intent, so
                        // the not-found branch in startIntent is reached when this app is absent.
                        setPackage(fragmentActivity.getString(R.string.google_map_package))
                    }
                startIntent(fragmentActivity, map, fragmentActivity.getString(R.string.google_map_not_found))
            }else {
                // Public transport allowed: let the user pick a travel mode first
                GoogleDirectionModesBottomSheetFragment.newInstance(Bundle()).let { fragment ->
                    fragment.show(fragmentActivity.supportFragmentManager, fragment.tag)
                }
            }
        }else {
            val map = Uri.parse(
                fragmentActivity.getString(R.string.waze_uri).format("${geocode.latitude}", "${geocode.longitude}")
            )
                .let { uri -> Intent(Intent.ACTION_VIEW, uri) }.apply {
                    setPackage(fragmentActivity.getString(R.string.waze_package))
                }
            startIntent(fragmentActivity, map, fragmentActivity.getString(R.string.waze_not_found))
        }
    }
    private fun startIntent(fragmentActivity: FragmentActivity, map: Intent, notFoundMsg: String?) {
        // resolveActivity returns null when nothing matches the package-pinned intent, so the
        // toast is shown instead of calling startActivity.
        if (map.resolveActivity(fragmentActivity.packageManager) != null) {
            fragmentActivity.startActivity(map)
            // After launching, a back press on the host activity leaves this screen so it is not
            // still open on return.
            activity?.onBackPressed()
        } else {
            // A null message produces an empty toast.
            showToast(notFoundMsg ?: "")
        }
    }
}
