package com.lantetor.sprinthub.driverapp.utils.services

/**
 * No-op function used as the completion callback of `callCreateUserEvent`.
 * Use this when no additional action is needed after the main task completes.
 */
object NoOpCallback : () -> Unit {
    /**
     * Left empty on purpose; it gives callers a non-null completion callback.
     */
    override fun invoke() {
        // No operation, do nothing
    }
}
