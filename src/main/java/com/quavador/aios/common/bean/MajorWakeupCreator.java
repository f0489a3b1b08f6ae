/*
 * Rebuilds MajorWakeup objects from a Parcel through its protected constructor and allocates typed
 * arrays for Parcelable array reads.
 */
package com.quavador.aios.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class MajorWakeupCreator implements Parcelable.Creator<MajorWakeup>{
    @Override
    public MajorWakeup createFromParcel(Parcel parcel){
        return new MajorWakeup(parcel);
    }

    @Override
    public MajorWakeup[] newArray(int size){
        return new MajorWakeup[size];
    }
}
