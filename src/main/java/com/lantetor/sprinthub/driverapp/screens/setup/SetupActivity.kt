/*
 * Entry screen that, each time it becomes visible, reads a tenant code from a launching deep link,
 * styles itself, makes sure the requested runtime permissions are granted, and then hands over to
 * the login screen with that code. onStart drives the sequence, and the code must be read before
 * the permission check because that check can call goToLogin straight away. Once the permission
 * request is answered, onRequestPermissionsResult either goes on to login or shows a dialog naming
 * the denied permissions. That dialog's buttons lead to the system settings or to another request
 * round.
 */
package com.lantetor.sprinthub.driverapp.screens.setup

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.enum_.ServerType
import com.lantetor.sprinthub.driverapp.screens.base.BaseActivity
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.Permissions
import com.lantetor.sprinthub.driverapp.utils.ViewUtils

class SetupActivity : BaseActivity() {
    companion object {
        const val TAG = "SetupActivity"
        private const val REQUEST_CODE_ALL_PERMISSIONS = 101
    }

    /**
     * Holds the "code" query parameter of the launching URI, and is passed to LoginActivity as is.
     * It stays null when the activity was not opened with a URI or the parameter is absent.
     */
    private var tenantCode: String? = null

    private val mPermissions = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
    }

    override fun onStart() {
        super.onStart()
        checkFromDeepLink()
        setupTheme()
        checkApplicationPermission()
        // finish() in goToLogin does not end this method, so the default server is still filled in
        // even when the screen is already leaving.
        resetServerConnectivity()
    }

    private fun checkFromDeepLink() {
        val intent = intent
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                writeLog(TAG, data.getQueryParameter("code") ?: "")
                tenantCode = data.getQueryParameter("code")
            }
        }
    }

    private fun resetServerConnectivity() {
        // Fills serverPref only when nothing is stored yet, with the first ServerType whose data
        // host equals the fixed string below. If no entry matches, or the match has null data, the
        // preference stays empty.
        if (serverPref.data == null) {
            val serverType = ServerType.values().find { serverType ->
                serverType.data?.host == "https://api.driver-server.example/"
            }

            serverType?.data?.let {
                serverPref.data = it
            }
        }
    }

    private fun setupTheme() {
        ViewUtils.company(
            applicationContext,
            findViewById<LinearLayout>(R.id.setupView),
            findViewById<ImageView>(R.id.setupLogo)
        )
    }

    private fun checkApplicationPermission() {
        // Permissions.check returns the permissions still to be granted. A non-empty result starts
        // a request and defers login until onRequestPermissionsResult.
        val permissionsToBeGrant = Permissions.check(this, mPermissions)

        if (permissionsToBeGrant.isNotEmpty()) {
            Permissions.request(this, permissionsToBeGrant, REQUEST_CODE_ALL_PERMISSIONS)
            return
        }

        goToLogin()
    }

    private fun goToLogin() {
        writeLog(TAG, "TO Login with code: $tenantCode")
        LoginActivity.start(this, tenantCode)
        // Finishing drops the setup screen from the back stack, so pressing back on the login
        // screen does not return here.
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_ALL_PERMISSIONS -> {
                var isError = false
                // Starts as a single space, and each denied permission appends a newline, a tab
                // and its label. For example, denied location and camera give the space followed
                // by two tab-indented lines, and a denied permission not matched below adds only a
                // space.
                var textMessage = " "
                // An empty grantResults, which is what an interrupted request delivers, leaves
                // isError false and leads straight to login.
                grantResults.forEachIndexed { index, value ->
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        isError = true
                        textMessage += "\n\t" + when(permissions[index]) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> {
                                getString(R.string.SA_permission_location)
                            }
                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                                getString(R.string.SA_permission_storage)
                            }
                            Manifest.permission.CAMERA -> {
                                getString(R.string.SA_permission_camera)
                            }
                            else -> { " " }
                        }
                    } else {
                        writeLog(TAG, "User granted " + permissions[index] + " permission")
                    }
                }

                if (isError) {
                    writeLog(TAG, "User not granted " + textMessage + " permission")
                    Dialogs.showConfirmation(
                        this,
                        getString(R.string.SA_dialog_title),
                        String.format(getString(R.string.SA_dialog_message), textMessage),
                        false,
                        getString(R.string.SA_dialog_pos),
                        getString(R.string.SA_dialog_neg)
                    ) { _, button ->
                        when (button) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                // Opens the app's system settings page. When the user comes back,
                                // onStart runs the permission check again.
                                MobileUtils.applicationSettings(this)
                            }
                            DialogInterface.BUTTON_NEGATIVE -> {
                                // Re-runs the check, which requests again whatever is still
                                // missing.
                                checkApplicationPermission()
                            }
                        }
                    }
                } else {
                    goToLogin()
                }
            }
        }
    }
}
