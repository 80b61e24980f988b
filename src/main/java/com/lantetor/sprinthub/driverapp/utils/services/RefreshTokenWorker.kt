/*
 * WorkManager worker whose doWork calls requestToken and then returns success unconditionally, so
 * a run is never reported as failed or retried.
 */
package com.lantetor.sprinthub.driverapp.utils.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class RefreshTokenWorker(val context: Context, workerParams: WorkerParameters) : Worker(
    context,
    workerParams
) {
    companion object
    {
        const val TAG = "RefreshTokenWorker"
    }

    override fun doWork(): Result
    {
        requestToken()
            return Result.success()
    }

    private fun requestToken()
    {
    }
}
