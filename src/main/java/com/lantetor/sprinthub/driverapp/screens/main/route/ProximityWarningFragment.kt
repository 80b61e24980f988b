/*
 * Shows a map warning screen before a route stop action. It reads the stop from
 * RouteFragment.destination and the profile from RouteFragment.profile, draws the driver and the
 * stop with a radius circle, and hands the outcome of a distance check to the shared flag's
 * next-button callback. The map is requested in onViewCreated and drawn only once onMapReady
 * fires. The fragment registers itself as the activity's location listener, so each update moves
 * the truck marker and feeds the distance check. Cancel just pops the back stack.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.forPickup
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.models.shared.Geocode
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.utils.Formulas
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton

class ProximityWarningFragment : BaseFragment(), OnMapReadyCallback, MainActivity.LocationListener {

    /**
     * Because flag lives in the companion object, one value is shared by every instance of this
     * screen. While it is null, a proceed tap does nothing, the button keeps its layout text and
     * the subtitle shows the loading string.
     */
    companion object {
        var flag: ArrivalWarningFlag? = null
    }

    private lateinit var destination: DestinationEnt

    /**
     * Holds the latest position from onNewLocation, and stays null until the first update arrives.
     */
    private var latlng: LatLng? = null


    private var map: GoogleMap? = null
    /**
     * Kept so onNewLocation can move the truck marker; it is null until setupMap runs.
     */
    private var userMarker: Marker? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_proximity_warning, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If RouteFragment.destination is null here, destination stays uninitialized until
        // setupView assigns it. A proceed tap before then is ignored.
        RouteFragment.destination?.let {
            destination = it
        }

        (activity as MainActivity).mLocationListener = this

        (childFragmentManager.findFragmentById(R.id.proximityWarningMap) as SupportMapFragment).getMapAsync(this)

        requireView().findViewById<Button>(R.id.proximityWarningCancel).setOnClickListener {
            findNavController().popBackStack()
        }

        requireView().findViewById<PrimaryColorButton>(R.id.proximityWarningProceed).setOnClickListener {
            // This guard is what lets isInProximity dereference the geocode with !! without
            // throwing.
            if (!::destination.isInitialized || destination.contact?.address?.geocode == null) return@setOnClickListener
            // isInProximity is true when the stop is farther than its limit, so the callback gets
            // false when too far and true when within range.
            if (isInProximity()) {
                flag?.nextButton?.callback?.invoke(this, R.id.proximityWarningFragment, false)

            } else {
                flag?.nextButton?.callback?.invoke(this, R.id.proximityWarningFragment, true)
            }
        }
    }

    private fun isInProximity(): Boolean {
        // Before the first location update latlng is null, and the distance is measured from the
        // stored current location, or Geocode(0.0, 0.0) when there is none.
        val origin = latlng?.toGeoCode() ?: loginPref.currentLocation ?: Geocode(0.0, 0.0)
        val distance = Formulas.distance(origin, destination.contact?.address?.geocode!!)
        val maxDistance = destination.contact?.address?.maxDistance ?: 200
        // Example: a distance of 250 against a missing maxDistance falls back to 200, and 250 >
        // 200 returns true; a distance exactly equal to the limit returns false.
        return distance > maxDistance
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Clearing first removes earlier markers and circles, so setupView draws onto an empty
        // map.
        googleMap.clear()

        // context is null if the fragment was detached before the map loaded, and then nothing is
        // drawn.
        context?.let { setupView(it) }
    }

    private fun setupView(context: Context) {

        flag?.nextButton?.let {
            it.title?.let {
                requireView().findViewById<PrimaryColorButton>(R.id.proximityWarningProceed).text = it
            }
        }
        // The required pieces are checked in order: stored location, profile, destination,
        // geocode. The first missing one shows its own toast and leaves the map empty.
        loginPref.currentLocation?.let {

            RouteFragment.profile?.let { profile ->

                RouteFragment.destination?.let { destination ->

                    this.destination = destination

                    // The destination was reassigned just above, so proceed works even if
                    // RouteFragment.destination was null at onViewCreated; the subtitle uses the
                    // flag's message or the loading string.
                    destination.contact?.address?.geocode?.let { geocode ->
                        requireView().findViewById<TextView>(R.id.warningSubtitleTxt)?.text = flag?.message?:context.getString(R.string.loading)

                        setupMap(context, profile.edition, it, geocode, destination)
                    } ?: run {
                        showToast(context.getString(R.string.destination_location_not_found))
                    }
                } ?: run {
                    showToast(context.getString(R.string.destination_details_not_found))
                }
            } ?: run {
                showToast(context.getString(R.string.profile_details_not_found))
            }
        } ?: run {
           showToast(context.getString(R.string.current_location_not_found))
        }
    }


    private fun setupMap(context: Context, edition: String?, current: Geocode, destination: Geocode, stop: DestinationEnt) {
        // The pin is green when the first order's status code is in forPickup, and red otherwise.
        val pin = if (forPickup.contains(stop.orders.firstOrNull()?.status?.code)) {
            R.drawable.pingreen
        } else {
            R.drawable.pinred
        }

        stop.contact?.address?.let { addressEnt ->

            val maxDistance = addressEnt.maxDistance

            // Both points need non-null latitude and longitude, because a null one throws at the
            // !!; this local shadows the current parameter.
            val current = LatLng(current.latitude!!, current.longitude!!)
            val stopPosition = LatLng(destination.latitude!!, destination.longitude!!)

            val truckMarker = BitmapDescriptorFactory.fromResource(R.drawable.truck_marker)
            val pinMarker = BitmapDescriptorFactory.fromResource(pin)
            val marker = stop.contact?.getTitle(context, edition)

            val bounds = LatLngBounds.builder()
            bounds.include(current)
            bounds.include(stopPosition)

            // The camera fits both points with 180 pixels of padding on each side.
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 180)


            // The marker is stored so onNewLocation can later move it as the driver's position
            // changes.
            userMarker = map?.addMarker(
                MarkerOptions()
                    .position(current)
                    .title("Your Location")
                    .icon(truckMarker)
            )

            map?.apply {
                // The circle radius is in meters, per the Maps API, and uses the same maxDistance
                // that isInProximity compares against. The fill 0x220000ff is ARGB, a mostly
                // transparent blue with no stroke.
                this.addCircle(
                    CircleOptions()
                        .center(stopPosition)
                        .fillColor(0x220000ff)
                        .strokeWidth(0f)
                        .radius(maxDistance.toDouble())
                )
                this.addMarker(
                    MarkerOptions().position(stopPosition).title(marker).icon(pinMarker)
                )

                this.moveCamera(cameraUpdate)
            }
        }
    }

    override fun onNewLocation(location: Location) {
        writeLog("BaseFragment", "new location: ${location.latitude}")
        val newLatLng = LatLng(location.latitude, location.longitude)
        // Storing latlng makes the next proceed tap measure from this point instead of the stored
        // current location.
        latlng = newLatLng
        // Before setupMap has run, userMarker is null, so only latlng is updated.
        userMarker?.position = newLatLng
    }

    /**
     * A null receiver maps to Geocode(0.0, 0.0) instead of failing.
     */
    private fun LatLng?.toGeoCode(): Geocode {
        return if (this != null) {
            Geocode(this.latitude, this.longitude)
        } else {
            Geocode(0.0, 0.0)
        }
    }


    /**
     * Clearing the listener stops the activity from delivering locations to this fragment after it
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        (activity as MainActivity).mLocationListener = null
    }
}
