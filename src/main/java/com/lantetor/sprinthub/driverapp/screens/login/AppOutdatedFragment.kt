/*
 * Shows a filtered list of mobile-client warnings one confirmation dialog at a time, then decides
 * how to leave the screen. Each positive button press increments current and calls
 * recursiveDisplayWarning again, which shows the next warning or, once past the end, acts on the
 * flags set while warnings were shown. An obsolete client that hit its limit leads to clock-out,
 * logout and cleared prefs, and then a hand-off to another app or a store page. When no blocking
 * flag is set, the fragment invokes its callback and removes itself.
 */
package com.lantetor.sprinthub.driverapp.screens.login

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.driver_client.GetProfile
import com.lantetor.sprinthub.driverapp.models.api.endpoints.employee_timesheet.ClockOut
import com.lantetor.sprinthub.driverapp.models.api.endpoints.token_auth.DriverLogout
import com.lantetor.sprinthub.driverapp.models.enum_.MobileClientWarning
import com.lantetor.sprinthub.driverapp.models.request.ClockReq
import com.lantetor.sprinthub.driverapp.models.response.GetMobileClientWarningRes
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Loader

/**
 * The warning list and the completion callback are held as constructor properties. The callback is
 * invoked only when the user got past every warning without a blocking flag being set.
 */
class AppOutdatedFragment(private val warningList : List<GetMobileClientWarningRes>, private val callback: () -> Unit) : BaseFragment() {

    /**
     * Index of the warning whose dialog is showing. It is read both by the loop's end check and by
     * the button-label choice.
     */
    var current = 0
    var isObsolete = false
    var isLimitReached = false
    private val warnings = mutableListOf<GetMobileClientWarningRes>()
    var toUninstall = false

    companion object {
        const val TAG = "AppOutdatedFragment"
        fun newInstance(warnings: List<GetMobileClientWarningRes>, callback: () -> Unit): AppOutdatedFragment {
            return AppOutdatedFragment(warnings, callback)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_outdated, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Entries with code "NoFleet" never get a dialog. If nothing is left, the first pass ends
        // the loop at once.
        warnings.addAll(warningList.filter { it.code != "NoFleet" })

        // State is reset before the first dialog so that the end-of-list decision reflects only
        // this pass.
        isObsolete = false
        isLimitReached = false
        current = 0
        recursiveDisplayWarning()
    }

    private fun recursiveDisplayWarning() {

        // Stop condition of the dialog loop. With two warnings, dialogs show at current 0 and 1,
        // and current 2 lands here.
        if (current >= warnings.size) {
            // isObsolete is checked before isLimitReached, so an obsolete client always takes the
            // hand-off path.
            if (isObsolete) {
                clockOutAndLogout {
                    openSprintDriveApp()
                }
            } else if (isLimitReached) {
                clockOutAndLogout {
                    activity?.finish()
                }
            } else {
                callback()
                // commitAllowingStateLoss lets the removal go through even if the activity state
                // was already saved.
                requireActivity().supportFragmentManager.beginTransaction()
                    .remove(this).commitAllowingStateLoss()
            }
            return
        }

        val warningRes = warnings[current]
        displayMobileClientWarning(warningRes)
    }

    private fun uninstallApp() {
        // ACTION_DELETE with this app's package URI asks the system to uninstall the running app.
        val intent = Intent(Intent.ACTION_DELETE)
        intent.data = Uri.parse("package:" + requireActivity().applicationContext.packageName)
        startActivity(intent)
    }

    private fun clockOutAndLogout(callback: () -> Unit) {

        // If the locally stored profile shows the driver clocked in, the code clocks out before
        // logging out. Otherwise, including a null profile, it only logs out. Both paths clear
        // prefs, hide the loader and then run the caller's callback.
        GetProfile.local(requireContext()) { ent ->

            if (ent != null && ent.isClockedIn) {
                Loader.showLoading(requireContext(), getString(R.string.MA_loading_log_out))
                val timeNow = DateUtils.currentUtc(requireContext())
                val timezoneId = DateUtils.getTimeZoneId()

                ClockOut.execute(requireContext(), ClockReq(timeNow, timezoneId)) {
                    DriverLogout.execute(requireContext()) {
                        clearPrefs {
                            Loader.hideLoading()
                            callback()
                        }
                    }
                }
            } else {
                Loader.showLoading(requireContext(), getString(R.string.MA_loading_log_out))
                DriverLogout.execute(requireContext()) {
                    clearPrefs {
                        Loader.hideLoading()
                        callback()
                    }
                }
            }

        }
    }

    /**
     * The three stored prefs are cleared synchronously, then the callback runs.
     */
    private fun clearPrefs(callback: () -> Unit) {
        loginPref.clear()
        getProfilePref.clear()
        getStopsPref.clear()

        callback()
    }

    private fun displayMobileClientWarning(warning: GetMobileClientWarningRes) {

        var msg = ""
        if (warning.code == MobileClientWarning.OBSOLETE_CLIENT.code) {
            // A missing limit counts as reached. With limit 3, a count of 2 gives only a warning,
            // while a count of 3 sets isObsolete.
            if (warning.limit != null && warning.count < warning.limit?.toInt()!!) {
                msg = getString(R.string.obsolete_limit_warning)
            } else {
                isObsolete = true
                msg = getString(R.string.obsolete_limit_reached)
            }

        }

        // Only the first dialog is delayed
        val delay = if (current == 0) {
            1000L
        } else {
            0L
        }

        writeLog.invoke(TAG, "current: $current warning: $warnings")
        // Posting to the main looper keeps the dialog on the UI thread, even with a zero delay.
        Handler(Looper.getMainLooper()).postDelayed({
            Dialogs.showConfirmation(
                requireContext(),
                getString(R.string.warning),
                msg, false,
                when {
                    // The label is picked in order: a reached limit gives the open-app label, then
                    // the last warning gives done, and anything else gives next. For three
                    // warnings, current 2 shows done.
                    msg == getString(R.string.obsolete_limit_reached) -> {
                        getString(R.string.open_sprintdrive)
                    }

                    current >= warnings.size - 1 -> {
                        getString(R.string.done)
                    }
                    else -> {
                        getString(R.string.next)
                    }
                }
            ) { _: DialogInterface?, which: Int ->
                when (which) {
                    // Only the positive button moves the loop forward. Any other button leaves
                    // current unchanged and shows no further dialog.
                    DialogInterface.BUTTON_POSITIVE -> {
                        current += 1
                        recursiveDisplayWarning()
                    }
                }
            }
        }, delay)

    }

    private fun openSprintDriveApp() {
        val pm = requireActivity().packageManager
        // The names of installed packages are written to the log before the check.
        val packages = pm.getInstalledApplications(0)
        writeLog.invoke(TAG, packages.map { it.packageName }.toString())
        val packageName = "com.sprinttek.sprintdrive"
        // If the package is installed, the code removes this fragment, opens the deep link in a
        // new task and finishes the activity. If no activity handles the link, it falls back to
        // the store page.
        if (isPackageInstalled(packageName, pm)) {
            requireActivity().supportFragmentManager.beginTransaction()
                .remove(this).commitAllowingStateLoss()
            val uri = Uri.parse("sprintdrive://tenant")
            val launchIntent = Intent(Intent.ACTION_VIEW, uri)
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                startActivity(launchIntent)
                if (toUninstall) {
                    uninstallApp()
                }
                requireActivity().finish()
            } catch (e: ActivityNotFoundException) {
                openPlayStore(packageName)
                requireActivity().finish()
            }
        } else {
            // If the target app is absent, the code sends the user to its store page and closes
            // this screen.
            openPlayStore(packageName)
            requireActivity().supportFragmentManager.beginTransaction()
                .remove(this).commitAllowingStateLoss()
            requireActivity().finish()
        }
    }

    /**
     * The local store link is tried first. If no activity accepts it, the google store link,
     * formatted with the same package name, is used instead.
     */
    private fun openPlayStore(packageName : String) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    String.format(
                        getString(
                            R.string.app_link_local_store
                        ), packageName
                    )
                )
            )
            startActivity(intent)
            if (toUninstall) {
                uninstallApp()
            }
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    String.format(
                        getString(
                            R.string.app_link_google_store
                        ), packageName
                    )
                )
            )
            startActivity(intent)
            if (toUninstall) {
                uninstallApp()
            }
        }
    }

    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        // getPackageInfo succeeding is treated as installed, and NameNotFoundException as not
        // installed.
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}
