/*
 * Parcelable container entry with id, quantity and name, so it can be passed in bundles and
 * intents.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import android.os.Parcel
import android.os.Parcelable

data class Containers(
    val containerId:Int,
    var quantity:Int,
    val name:String?
):Parcelable {

    /**
     * Fields are written as id, quantity, name; createFromParcel must read them back in this exact
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(containerId)
        parcel.writeInt(quantity)
        parcel.writeString(name)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android looks up that static field to rebuild the
     * object.
     */
    companion object CREATOR : Parcelable.Creator<Containers> {
        override fun createFromParcel(parcel: Parcel): Containers {
            return Containers(parcel.readInt(), parcel.readInt(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Containers?> {
            return arrayOfNulls(size)
        }
    }

}
