/*
 * Holds two nullable strings in a data class that Android can pass between components through a
 * Parcel, written and read back in one fixed order.
 */
package com.elmevex.royalq.module

import android.os.Parcel
import android.os.Parcelable

data class CoverProfitBean(var takeProfitRate:String?,
                            var takeProfitBack:String?) :Parcelable{
    /**
     * Reads takeProfitRate then takeProfitBack; this order must match writeToParcel or the two
     * values come back swapped.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(takeProfitRate)
        parcel.writeString(takeProfitBack)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so the Android framework can find it when rebuilding
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CoverProfitBean> {
        override fun createFromParcel(parcel: Parcel): CoverProfitBean {
            return CoverProfitBean(parcel)
        }

        override fun newArray(size: Int): Array<CoverProfitBean?> {
            return arrayOfNulls(size)
        }
    }
}
