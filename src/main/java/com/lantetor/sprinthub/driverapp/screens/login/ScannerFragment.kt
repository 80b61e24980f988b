/*
 * Runs a camera scanner on top of LoginActivity. Setup happens in onStart, theme first and then
 * the detector and preview, and both read the inflated view, so onCreateView must already have
 * run. A detected string is logged, cut down to the text after its last "code=", and handed to
 * LoginActivity.validateCompanyCode, after which the fragment removes itself. The cancel button
 * removes the fragment without validating anything.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseCameraFragment
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview

class ScannerFragment : BaseCameraFragment() {
    private val serverPref by lazy { context?.let { ServerPreferences.getInstance(it) }}
    companion object {
        fun newInstance(): ScannerFragment {
            return ScannerFragment()
        }

        const val TAG = "ScannerFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_scanner, container, false)
    }

    override fun onStart() {
        super.onStart()

        context?.let {
            setUpTheme(it)
        }
        context?.let {
            setupScanner(it)
        }
    }

    private fun setUpTheme(context: Context) {
        ViewUtils.company(context, view!!.findViewById<Button>(R.id.loginCancelBtn))
    }

    private fun setupScanner(context: Context) {
        // The detector callback receives the scanned string. For "x?code=AB12", split(...).last()
        // yields "AB12", and a string with no "code=" is passed whole. The host must be
        // LoginActivity, here and in the cancel listener, or the cast throws.
        setDetector {
            writeLog(TAG, it)
            (activity as LoginActivity).apply {
                // The scanned payload carries the company code after "code="
                validateCompanyCode(it.split("code=").last())
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, but the removal can then be lost on restore.
                supportFragmentManager.beginTransaction().remove(this@ScannerFragment).commitAllowingStateLoss()
            }
        }
        val preview: CustomCameraSourcePreview
        preview = view!!.findViewById(R.id.loginCameraPreview)

        context.setupCamera(preview)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.loginCancelBtn).setOnClickListener {
            (activity as LoginActivity).supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }
}
