/*
 * Holds three nullable, mutable strings and lets Android write them to a Parcel and rebuild them;
 * the parcel constructor reads back, rate and mut in the order writeToParcel writes them.
 */
package com.elmevex.royalq.module

import android.os.Parcel
import android.os.Parcelable

data class CoverBean(var back: String?, var rate: String?, var mut: String?):Parcelable {
    /**
     * Reordering these reads would swap the field values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(back)
        parcel.writeString(rate)
        parcel.writeString(mut)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CoverBean> {
        override fun createFromParcel(parcel: Parcel): CoverBean {
            return CoverBean(parcel)
        }

        override fun newArray(size: Int): Array<CoverBean?> {
            return arrayOfNulls(size)
        }
    }
}
