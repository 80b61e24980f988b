package com.lantetor.sprinthub.driverapp.utils.services

import android.util.Log

/**
 * Utility function for logging cache completion within the LocationUpdatesService.
 * Used as a lambda callback to mark the end of a cache sync request.
 */
object EndCacheRequestLog : () -> Unit {
    /**
     * Only writes a debug line; it has no effect on the flags or the cache.
     */
    override fun invoke() {
        Log.d("LocationUpdatesService", "END Cache Request After authenticate")
    }
}
