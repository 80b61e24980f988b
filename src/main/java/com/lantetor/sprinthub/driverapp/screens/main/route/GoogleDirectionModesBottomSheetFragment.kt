/*
 * Shows a bottom sheet that lists the string value of every GoogleDirectionsMode and reports the
 * tapped one to the hosting activity. newInstance builds the sheet with an argument bundle and
 * onCreate applies the sheet style. onCreateView inflates the layout, and onViewCreated fills the
 * list and wires the click handler. A tap reports the mode and then closes the sheet.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.GoogleDirectionsMode

/**
 * Lets the driver pick the Google Maps travel mode; the hosting activity receives the picked
 * GoogleDirectionsMode value.
 */
class GoogleDirectionModesBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * The hosting activity implements this to receive the mode's value string, not the enum
     * constant.
     */
    interface ItemClickListener {
        fun onItemClick(item: String)
    }

    companion object {
        /**
         * apply stores the bundle as arguments, so the platform can recreate the fragment with it.
         */
        fun newInstance(bundle: Bundle) = GoogleDirectionModesBottomSheetFragment().apply { arguments = bundle }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.pickupBottomSheetStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_google_direction_modes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and the click lookup share one list, so a clicked position maps straight to
        // its string.
        val modes = GoogleDirectionsMode.values().map { it.value }
        view.findViewById<ListView>(R.id.googleDirectionModesList).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, modes)
            // The activity is told first, then the sheet closes.
            setOnItemClickListener { _, _, position, _ ->
                (activity as? ItemClickListener)?.onItemClick(modes[position])
                // This runs even when the activity is not an ItemClickListener; the safe cast then
                // gives null and nothing is reported.
                dismiss()
            }
        }
    }
}
