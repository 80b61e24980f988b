/*
 * Drives the scanning screen for a laboratory pickup hand-off. A code arrives from the camera
 * detector or the manual input field, is stored in the code field, and searchCode checks it
 * against the current RouteFragment.destination. A match opens the hand-off details screen, and a
 * mismatch asks whether to retry, where declining pops back to the route screen. onViewCreated
 * wires the input and buttons, and onStart warns when no destination is set and then sets up the
 * detector and camera preview.
 */
package com.lantetor.sprinthub.driverapp.screens.main.route.laboratory.pickup

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TableRow
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.RouteFragment
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.views.buttons.PrimaryColorButton
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview

class LpScannerFragment : BaseCameraFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_lp_hand_off_scanner,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the missing-destination toast and the scanner setup repeat
        // whenever the user comes back to this screen, and the toast does not stop the scanner
        // from being set up.
        context?.let { setupTheme(it) }
        context?.let { setUpScanner(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This clears any code left from an earlier view, because the fragment instance can
        // outlive its view.
        code = ""

        val manualScanInp = requireView().findViewById<EditText>(R.id.lpHandOffManualScanInp)
        enterHitListener(manualScanInp) { manualScan() }
        requireView().findViewById<TextView>(R.id.lpHandOffManualScanBtn)
            .setOnClickListener { manualScan() }
        // Assign checks whatever code is currently held, which is an empty string if nothing has
        // been scanned or entered yet.
        requireView().findViewById<PrimaryColorButton>(R.id.lpHandOffAssignBtn)
            .setOnClickListener { searchCode() }

    }

    private fun manualScan() {
        val manualScanInp = requireView().findViewById<EditText>(R.id.lpHandOffManualScanInp)
        val code = manualScanInp.text.toString()
        // Blank or whitespace-only input only shows a toast and leaves the held code unchanged.
        if (code.isNotBlank()) {
            this.code = code
            searchCode()
        } else {
            getString(R.string.please_enter_qr_value).showToast()
        }
    }



    private fun setUpScanner(context: Context) {
        // Each detected value replaces the held code and is checked straight away, on the same
        // path as a manual entry.
        setDetector {
            this.code = it
            searchCode()
        }
        val modeCameraPreview =
            requireView().findViewById<CustomCameraSourcePreview>(R.id.lpCameraPreview)
        context.setupCamera(modeCameraPreview)
    }

    private fun searchCode() {
        requireView().findViewById<TextView>(R.id.lpCodeLbl).text = this.code
        requireView().findViewById<TableRow>(R.id.lpCodeView).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.lpFromRouteLbl).text = "LA13P"
        requireView().findViewById<TableRow>(R.id.lpFromRouteView).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.lpToRouteLbl).text = "LA54P"
        requireView().findViewById<TableRow>(R.id.lpToRouteView).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.lpNoItemsLbl).text = "1200"
        requireView().findViewById<TableRow>(R.id.lpNoItemsView).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.lpAddressLbl).text = "123 Sample Ave. Springfield, Ca 00000"
        requireView().findViewById<TableRow>(R.id.lpAddressView).visibility = View.GONE

        // This writes the code back into the input so a camera result shows there, then drops
        // focus and hides the keyboard before navigating or showing the dialog.
        requireView().findViewById<EditText>(R.id.lpHandOffManualScanInp).setText(code)
        requireView().findViewById<EditText>(R.id.lpHandOffManualScanInp)
            .clearFocus()

        hideKeyboard(requireView().findViewById<EditText>(R.id.lpHandOffManualScanInp))

        val destination = RouteFragment.destination

        // The check is an exact string comparison against the first order's linehaulParentRouteId:
        // an id of 4512 matches the text "4512" but not " 4512", since manual input is not
        // trimmed.
        if (destination?.orders?.firstOrNull()?.linehaulParentRouteId.toString() == code)  {
            findNavController().navigate(
                R.id.lpHandOffDetailsFragment,
                bundleOf("fromScan" to true)
            )

        } else {
            context?.let {
                // Choosing yes only dismisses the dialog and leaves the scanner active for another
                // attempt.
                Dialogs.showConfirmation(
                    it,
                    getString(R.string.error),
                    getString(R.string.hand_off_scan_retry),
                    positiveButton = getString(R.string.yes).toUpperCase(),
                    negativeButton = getString(R.string.no).toUpperCase(),
                    listener = DialogInterface.OnClickListener { _, which ->
                        // Only the negative button leaves the scanner
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            returnToRoute()
                        }
                    })
            }
        }


    }

    private fun returnToRoute() {
        // This pops every screen above routeFragment and keeps routeFragment itself on the stack.
        findNavController().popBackStack(R.id.routeFragment, false)
    }

    private var code: String = ""

    private fun setupTheme(context: Context) {
        if (RouteFragment.destination == null) context.getString(R.string.destination_not_found).showToast()
    }


}
