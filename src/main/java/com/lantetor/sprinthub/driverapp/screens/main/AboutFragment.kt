/*
 * Shows the about screen and, from it, packages the app's log files into a zip and hands them to a
 * send intent together with user, app and device details. Tapping the logo opens a dialog for a
 * concern message, and a non-blank message leads to sendEmail, which zips only recent text files
 * from the log directory and then calls cleanLogs. createZipLog covers the same path but first
 * exports all database log rows into numbered text files of up to about 1 MiB each, skips expired
 * rows and deletes them afterwards. The two paths share appConcernMessage, which the dialog fills
 * and the email body reads. The validity window in both comes from the profile's cache setting and
 * falls back to 24 hours.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.db.utils.DriveDb
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.local.LoggerEnt
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.dashboard.DashboardFragment
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Dialogs
import com.lantetor.sprinthub.driverapp.utils.Logger
import com.lantetor.sprinthub.driverapp.utils.MobileUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen fragment whose logo tap is the way into the log-sending flow; theme colours are applied
 * in onStart, after the view exists.
 */
class AboutFragment : BaseFragment() {
    /**
     * Written by the input dialog's listener and read when the email body is built, so it must be
     * set before sendEmail or createZipLog runs.
     */
    private var appConcernMessage: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs only while the fragment has an activity; setUpTheme finds the about views through
        // the activity, so the layout must already be inflated, which holds by onStart.
        activity?.apply { setUpTheme(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This logo tap starts the dialog whose confirmed, non-blank text leads to sendEmail.
        requireView().findViewById<ImageView>(R.id.aboutLogoImg).setOnClickListener {
            enterAppConcern()
        }

        requireView().findViewById<ImageView>(R.id.aboutProviderImage).
        setOnClickListener {
        }

        requireView().findViewById<TextView>(R.id.aboutDescriptionText).
        setOnClickListener {
        }
    }

    /**
     * Opens a text-input dialog and routes its result: non-blank text leads to sendEmail, blank or
     * whitespace-only text to a warning.
     */
    private fun enterAppConcern() {
        // Cleared before each dialog so text from an earlier attempt neither prefills the input
        // nor reaches a new email.
        appConcernMessage = ""

        context?.let {
            // Nothing happens if the fragment has no context; the listener stores the raw text,
            // and the trim is used only for the emptiness test, so "  " counts as empty.
            Dialogs.inputConfirmation(context = it,
                title = getString(R.string.sprinthub_logs),
                hint = getString(R.string.logs_concern),
                value = appConcernMessage,
                positiveButton = getString(R.string.save),
                negativeButton = getString(R.string.cancel),
                inputListener = {
                    appConcernMessage = it

                    if (appConcernMessage.trim().isNotEmpty()) {
                        sendEmail()
                    } else {
                        showEmptyMessageWarning()
                    }
                })
        }
    }

    /**
     * Shows a one-button dialog telling the user a message is required; its click handler does
     * nothing, so the button only closes the dialog.
     */
    private fun showEmptyMessageWarning() {
        val ctx = requireContext()
        Dialogs.showConfirmation(ctx,
            getString(R.string.warning),
            getString(R.string.please_enter_concern_message),
            false,
            getString(R.string.ok),
            null,
            null,
            true,
            { _, _ -> }
        )
    }

    /**
     * Starts a coroutine on the main dispatcher, reads every log row, clears the log directory and
     * then, on the IO dispatcher, writes rows to logs_N.txt files, zips them, starts the send
     * intent and deletes the expired rows. Missing directory or profile ends in a toast.
     */
    private fun createZipLog() {
        context?.let { context ->
            CoroutineScope(Dispatchers.Main.immediate).launch {
                val db = DriveDb.getInstance(context)
                val logsDbData = db.driveDao().selectAllLogs()

                val logsToDelete = mutableListOf<LoggerEnt>()
                // Counts rows handled so far, written or marked expired; the do-while below
                // compares it with the row count and restarts the sublist from it.
                var index = 0

                val path = StringUtils.logPath(context)
                var logFile: File? = null

                if (path != null) {
                    // The current time is formatted with the default pattern and parsed back, so
                    // it has only the pattern's precision; if parsing fails, dateToCompare becomes
                    // 0, every diff is negative and no row is treated as expired.
                    val now = DateUtils.getDate(context.getString(R.string.default_date_pattern))
                    val dateNow = DateUtils.changeToMilliseconds(now, context.getString(R.string.default_date_pattern))

                    val dateToCompare = dateNow ?: 0L

                    val file = File(path)
                    var fos: FileOutputStream? = null

                    // Every file in the directory is deleted first, so old text files and an old
                    // zip from an earlier run are not packed into the new archive.
                    file.listFiles()?.let {
                        if (it.isNotEmpty()) {
                            for (log in it) {
                                log.delete()
                            }
                        }
                    }

                    // Numbers the output files: logs_0.txt first, then logs_1.txt and so on as
                    // each reaches the size limit.
                    var fileIndex = 0

                    // Everything below needs the dashboard profile for appSettings and user;
                    // without it a profile-not-found toast is shown instead.
                    DashboardFragment.profile?.apply {
                        withContext(Dispatchers.IO) {
                            // The loop repeats while index, the count of entries processed, is below
                            // the number of database rows. Each pass restarts from the first row
                            // not yet processed.
                            do {
                                val logFilePath: String

                                // On the first pass this is the whole list; later passes start at
                                // the first row not yet handled.
                                val logs = logsDbData.subList(index, logsDbData.size)
                                logFilePath = String.format(context.getString(R.string.str_slash_str), path, "logs_$fileIndex.txt")
                                logFile = File(logFilePath)

                                logFile!!.createNewFile()
                                Log.i("BaseFragment", "NEW FILE CREATED ${logFile!!.name}")

                                // Opening this stream empties the file; the lines themselves are
                                // appended through a separate FileWriter in append mode.
                                fos = FileOutputStream(logFile)

                                Log.i("BaseFragment", "logs size = " + logs.size + " start = " + index)

                                for (logDbData in logs) {
                                    try {
                                        // A fresh writer per row, closed after its single line, so
                                        // logFile.length() already includes every earlier line
                                        // when the size check runs.
                                        val bw = BufferedWriter(FileWriter(logFile, true))

                                        // A datetime that cannot be parsed becomes 0, so diff
                                        // equals the full current time and the row is counted as
                                        // expired.
                                        val itemDate = DateUtils.changeToMilliseconds(logDbData.datetime, context.getString(R.string.default_date_pattern)) ?: 0

                                        val diff = dateToCompare - itemDate
                                        // The setting is looked up again for each row: its value
                                        // is base64-decoded and parsed as a JSON integer number of
                                        // hours, and a missing, undecodable or non-integer value
                                        // gives 24.
                                        val setting = appSettings?.items?.find { it.attribute == AppSettings.CACHE_DATA_VALIDITY.value }
                                        val cachedDataTime = StringUtils.base64DecodeString(setting?.value)?.let {
                                            try {
                                                Gson().fromJson(it, Int::class.javaObjectType)
                                            } catch (e: Exception) {
                                                null
                                            }
                                        } ?: 24

                                        // Expired entries are not written and are removed from the database afterwards
                                        if (diff > TimeUnit.HOURS.toMillis(cachedDataTime.toLong())) {
                                            // Rows are queued in list order, which matters because
                                            // only the first and last queued ids are used for the
                                            // delete below.
                                            logsToDelete.add(logDbData)
                                            index++
                                            continue
                                        }

                                        val line = String.format(context.getString(R.string.str_colon_str_comma_str), logDbData.datetime, logDbData.tag, logDbData.message)
                                        val lineSize = line.toByteArray().size

                                        // Start a new log file once the current one would exceed 1 MB
                                        if (logFile!!.length() + lineSize > 1048576L) {
                                            fileIndex++
                                            val logFilePath = String.format(context.getString(R.string.str_slash_str), path, "logs_$fileIndex.txt")
                                            logFile = File(logFilePath)

                                            logFile!!.createNewFile()
                                            fos = FileOutputStream(logFile)
                                        }

                                        bw.write(line)
                                        bw.newLine()
                                        bw.close()

                                        // Advanced only after the line is written, so a row whose
                                        // write throws is not counted here.
                                        index++
                                    } catch (e: Exception) {
                                        e.printStackTrace()

                                        // Setting index to Int.MAX_VALUE makes the do-while
                                        // condition false, so the outer loop stops once this inner
                                        // loop finishes its remaining rows.
                                        if (e.message?.contains("File size exceeded") == true) {
                                            Log.i("BaseFragment", "HELLO")
                                            index = Int.MAX_VALUE
                                        }

                                        if (e.cause is ArrayIndexOutOfBoundsException) {
                                            Log.i("BaseFragment", "HELLO2")

                                            index = Int.MAX_VALUE
                                        }
                                    }
                                }
                            } while (index < logsDbData.size)

                            // The directory is listed before the zip stream is opened, so the list
                            // holds only the logs_N.txt files and not the archive being written.
                            val files = file.listFiles()
                            val zipFiles = files

                            val zipFilePath = String.format(getString(R.string.str_slash_str), path,
                                getString(R.string.str_logs_zip))

                            val fos = FileOutputStream(zipFilePath)
                            val zos = ZipOutputStream(fos)

                            Log.i("BaseFragment", "Log files count = " + zipFiles.size)

                            for (zipFile in zipFiles) {
                                val fis = FileInputStream(zipFile)
                                zos.putNextEntry(ZipEntry(zipFile.name))

                                // Copies each file in 1024-byte chunks; read returns -1 at end of
                                // file, which ends the inner loop.
                                val bytes = ByteArray(1024)
                                var length: Int
                                while (fis.read(bytes).also { length = it } >= 0) {
                                    zos.write(bytes, 0, length)
                                }
                                fis.close()
                            }

                            // Closing the zip stream writes the archive's central directory and
                            // also closes fos, so the later fos.close() has nothing left to flush.
                            zos.close()
                            fos.close()

                            val zip = File(zipFilePath)

                            try {
                                if (zip.exists()) {
                                    // An empty builder produces a VM policy with no checks and
                                    // installs it in place of the current one.
                                    val builder = StrictMode.VmPolicy.Builder()
                                    StrictMode.setVmPolicy(builder.build())

                                    val targetUri = Uri.fromFile(zip)

                                    // The authority must match a provider declared in the
                                    // manifest, and the zip must lie under one of its configured
                                    // paths; otherwise getUriForFile throws
                                    // IllegalArgumentException.
                                    val attachment: Uri? = FileProvider.getUriForFile(
                                        context,
                                        "com.lantetor.sprinthub.driverapp.provider",
                                        zip
                                    )

                                    if (attachment != null) {
                                        // user and appSettings come from the profile, which is the
                                        // receiver of the enclosing apply.
                                        val currentUser = user.fullName(context)
                                        val applicationVersion = MobileUtils.getDeviceAppVersionLabel()

                                        val concern = appConcernMessage

                                        val emailText = "Please see the attached logs.txt file for more information. \n\nDevice Information \nCurrent User: $currentUser \nApp Concern: $concern \n\nApp Version: $applicationVersion\nOS Version: ${MobileUtils.getDeviceOsVersion(context)}\nDevice Model: ${MobileUtils.getDeviceModel(context)}"

                                        val intent = Intent().apply {
                                            action = Intent.ACTION_SEND
                                            type = "text/plain"

                                            // The grant flags let the receiving app open the
                                            // content URI passed in EXTRA_STREAM.
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                            putExtra(Intent.EXTRA_EMAIL, arrayOf("techsupport@support.example"))
                                            putExtra(Intent.EXTRA_SUBJECT, "Driver App Logs")
                                            putExtra(Intent.EXTRA_TEXT, emailText)
                                            putExtra(Intent.EXTRA_STREAM, attachment)
                                        }

                                        // SDK above Q means API 30 or later, where the intent is
                                        // started directly with a request code; earlier versions
                                        // wrap it in a chooser.
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                            Log.d("BaseFragment", "Android R")
                                            startActivityForResult(intent, 3213)
                                        } else {
                                            Log.d("BaseFragment", "Not Android R")
                                            startActivity(Intent.createChooser(intent, "Send mail..."))
                                        }

                                        // Only the ids of the first and last expired rows are
                                        // passed, so the delete depends on how deleteExpiredLogs
                                        // treats that id range and on the row order returned by
                                        // selectAllLogs.
                                        if (logsToDelete.isNotEmpty()) {
                                            val startId = logsToDelete.first().id
                                            val endId = logsToDelete.last().id

                                            writeLog("BaseFragment", "Deleting ${logsToDelete.size}")

                                            DriveDb.getInstance(context).driveDao().deleteExpiredLogs(startId, endId)
                                        } else {
                                            writeLog("BaseFragment", "No logs to delete")
                                        }
                                    } else {
                                        // Reached when getUriForFile returns null.
                                        showToast(getString(R.string.unable_to_get_log_file))
                                    }
                                } else {
                                    showToast(getString(R.string.unable_to_get_log_file))
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    } ?: run { showToast(getString(R.string.profile_not_found)) }
                } else {
                    showToast(getString(R.string.logs_directory_not_found))
                }
            }
        }
    }

    /**
     * Asks for a code string and navigates to the QR code screen with the entered text under the
     * bundle key "code".
     */
    private fun qrTest(context: Context) {
        Dialogs.inputConfirmation(context,
            title = "QR Test",
            "Enter new qr code",
            positiveButton = "Enter",
            negativeButton = "Cancel",
            inputListener = { input ->
                findNavController().navigate(R.id.generateQRCodeFragment,
                    bundleOf("code" to input)
                )
            })
    }

    /**
     * Zips existing .txt files from the log directory that were modified within the validity
     * window, starts the send intent and then calls cleanLogs. A missing directory, profile,
     * context or matching file each ends in its own toast.
     */
    private fun sendEmail() {
        val path = StringUtils.logPath(context)

        // Inside this block, context still means the fragment's context, because the receiver here
        // is the path string and it has no context member.
        path?.apply {
            DashboardFragment.profile?.apply {
                context?.let { ctx ->
                    val file = File(path)

                    val now = DateUtils.getDate(getString(R.string.default_date_pattern))
                    val dateNow = DateUtils.changeToMilliseconds(now, getString(R.string.default_date_pattern))

                    val dateToCompare = dateNow ?: 0L

                    // Same setting lookup as in createZipLog, done once here; an absent or
                    // unparsable value gives 24 hours.
                    val setting = appSettings?.items?.find { it.attribute == AppSettings.CACHE_DATA_VALIDITY.value }
                    val cachedDataTime = StringUtils.base64DecodeString(setting?.value)?.let {
                        try {
                            Gson().fromJson(it, Int::class.javaObjectType)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: 24

                    val files = file.listFiles()
                    val logFiles = mutableListOf<File>()

                    // Only text logs modified within the validity window are attached
                    files?.apply {
                        forEach { f ->
                            if (f.extension == "txt") {
                                // Uses the file's last-modified time. Example with 24 hours: a
                                // file last written 30 hours ago gives 108,000,000 ms, which is
                                // not below 86,400,000, so it is left out. A file exactly at the
                                // limit is also excluded.
                                if (dateToCompare - f.lastModified() < TimeUnit.HOURS.toMillis(cachedDataTime.toLong())) {
                                    logFiles.add(f)
                                }
                            }
                        }
                    }

                    if (logFiles.isNotEmpty()) {
                        val zipFilePath = String.format(getString(R.string.str_slash_str), path,
                            getString(R.string.str_logs_zip))

                        // Writes the archive into the log directory and replaces any archive from
                        // a previous run; the file list was read before this, so the archive is
                        // not part of it.
                        val fos = FileOutputStream(zipFilePath)
                        val zos = ZipOutputStream(fos)

                        Log.i("BaseFragment", "Log files count = " + logFiles.size)

                        // The zip entries keep the log file names, so the receiver sees the same
                        // names as on the device.
                        for (logFile in logFiles) {
                            val fis = FileInputStream(logFile)
                            zos.putNextEntry(ZipEntry(logFile.name))

                            val bytes = ByteArray(1024)
                            var length: Int
                            while (fis.read(bytes).also { length = it } >= 0) {
                                zos.write(bytes, 0, length)
                            }
                            fis.close()
                        }

                        zos.close()
                        fos.close()

                        val zip = File(zipFilePath)

                        try {
                            if (zip.exists()) {
                                // As in createZipLog, this replaces the VM policy with one that
                                // has no checks before the file URI is built.
                                val builder = StrictMode.VmPolicy.Builder()
                                StrictMode.setVmPolicy(builder.build())

                                val targetUri = Uri.fromFile(zip)

                                val attachment: Uri? = FileProvider.getUriForFile(
                                    ctx,
                                    "com.lantetor.sprinthub.driverapp.provider",
                                    zip
                                )

                                if (attachment != null) {
                                    // The current user's name goes into the email body together
                                    // with the concern text the dialog stored.
                                    val currentUser = user.fullName(ctx)
                                    val applicationVersion = MobileUtils.getDeviceAppVersionLabel()

                                    val concern = appConcernMessage

                                    val emailText = "Please see the attached logs.txt file for more information. \n\nDevice Information \nCurrent User: $currentUser \nApp Concern: $concern \n\nApp Version: $applicationVersion\nOS Version: ${MobileUtils.getDeviceOsVersion(ctx)}\nDevice Model: ${MobileUtils.getDeviceModel(ctx)}"

                                    val intent = Intent().apply {
                                        action = Intent.ACTION_SEND
                                        type = "text/plain"
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                        putExtra(Intent.EXTRA_EMAIL, arrayOf("techsupport@support.example"))
                                        putExtra(Intent.EXTRA_SUBJECT, "Driver App Logs")
                                        putExtra(Intent.EXTRA_TEXT, emailText)
                                        putExtra(Intent.EXTRA_STREAM, attachment)
                                    }

                                    // API 30 and later start the send intent directly with a
                                    // request code; older versions show a chooser titled "Send
                                    // mail...".
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                        Log.d("BaseFragment", "Android R")
                                        startActivityForResult(intent, 3213)
                                    } else {
                                        Log.d("BaseFragment", "Not Android R")
                                        startActivity(Intent.createChooser(intent, "Send mail..."))
                                    }
                                    // Runs only after the send intent has been started and never
                                    // on the toast paths, so logs are kept whenever no intent was
                                    // launched.
                                    Logger.getInstance(ctx).cleanLogs()
                                } else {
                                    showToast(getString(R.string.unable_to_get_log_file))
                                }
                            } else {
                                showToast(getString(R.string.unable_to_get_log_file))
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Log.i("BaseFragment", "SUP")
                        }
                    } else {
                        // Shown when the directory has no .txt file inside the window, including
                        // when listFiles returns null.
                        showToast(getString(R.string.logs_not_found))
                    }
                }
            } ?: run { showToast(getString(R.string.profile_not_found)) }
        } ?: run { showToast(getString(R.string.logs_directory_not_found)) }
    }

    /**
     * Gives the logo, the texts and the version label to ViewUtils.company with the application
     * context; the views are looked up in the activity's whole view tree rather than only in this
     * fragment's view.
     */
    private fun setUpTheme(activity: FragmentActivity) {
        val ctx = activity.applicationContext
        ViewUtils.company(ctx, *arrayOf(
            activity.findViewById<ImageView>(R.id.aboutLogoImg),
            activity.findViewById<TextView>(R.id.aboutLogoTxt),
            activity.findViewById<TextView>(R.id.aboutUrlTxt),
            activity.findViewById<TextView>(R.id.aboutDescriptionText),
            activity.findViewById<TextView>(R.id.aboutVersionTxt)
        ))
    }

}
