/*
 * Rebuilds Version objects from a Parcel for Android's Parcelable machinery, and creates typed
 * Version arrays of a requested size.
 */
package cn.com.dalrevex.fido.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class VersionCreator implements Parcelable.Creator
{
     
    @Override
    public final Object[] newArray(int size) {
        return new Version[size];
    }

   
    @Override
    public final Object createFromParcel(Parcel in) {
        return new Version(in);
    }
}
