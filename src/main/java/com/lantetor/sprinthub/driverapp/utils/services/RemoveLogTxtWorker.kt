/*
 * WorkManager worker that deletes the logs text file inside the directory given by
 * StringUtils.logPath. A missing file counts as success. A null log directory, a failed delete or
 * an IOException asks WorkManager to retry later.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import java.io.File
import java.io.IOException

class RemoveLogTxtWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams)
{
    companion object
    {
        const val TAG = "RemoveLogTxtWorker"
    }

    override fun doWork(): Result
    {
        val logPath = StringUtils.logPath(context)
        if(logPath != null)
        {
            try
            {
                // The full path is built with the str_slash_str format resource from the log
                // directory and the file name resource.
                val filePath = String.format(context.getString(R.string.str_slash_str), logPath, context.getString(R.string.str_logs_txt))
                val log = File(filePath)
                if(log.exists())
                    if(!log.delete())
                        return Result.retry()
            }
            catch(e: IOException)
            {
                return Result.retry()
            }
            return Result.success()
        }
        return Result.retry()
    }
}
