/*
 * Lazily builds one instance of T from the first argument passed to getInstance, using
 * double-checked locking on a volatile field; arguments passed on later calls are ignored.
 */
package com.lantetor.sprinthub.driverapp.utils

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(context: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(context)
                instance = created
                // Dropping the creator after use lets its captured references be collected.
                creator = null
                created
            }
        }
    }
}
