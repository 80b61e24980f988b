/*
 * Checks which runtime permissions are missing and asks the system for them. check returns the
 * permissions not granted, in their input order. That list can go to request, and the user's
 * answer comes back through the activity's permission result callback with the same request code.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList

class Permissions {

    companion object {

        const val TAG = "CheckPermissions"

        fun check(context: Context, permissions: Array<String>) : ArrayList<String> {
            val permissionsList = ArrayList<String>()
            for(permission in permissions){
                if (context.let { ContextCompat.checkSelfPermission(it, permission) } != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission)
                }
            }
            return permissionsList
        }

        fun request(activity: Activity, permissionsList: ArrayList<String>, requestCode: Int) {
            ActivityCompat.requestPermissions(activity, permissionsList.toTypedArray(), requestCode)
        }
    }
}
