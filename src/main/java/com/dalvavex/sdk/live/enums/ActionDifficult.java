/*
 * Gives the action difficulty levels and carries them across Parcels as their int value. Reading
 * maps the int back by its position in values(), which lines up because EASY is 0 and HARD is 1.
 */
package com.dalvavex.sdk.live.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 动作难度
 *
 */
public enum ActionDifficult implements Parcelable {
    /**
     * 简单
     */
    EASY(0),
    /**
     * 困难
     */
    HARD(1);
    public int value;
    ActionDifficult(int value) {
        this.value = value;
    }
    public static final Creator<ActionDifficult> CREATOR = new Creator<ActionDifficult>() {
        @Override
        public ActionDifficult createFromParcel(Parcel in) {
            // The read int is used as an array index, so any value outside 0 to 1 makes this
            // lookup throw.
            return ActionDifficult.values()[in.readInt()];
        }
        @Override
        public ActionDifficult[] newArray(int size) {
            return new ActionDifficult[size];
        }
    };

    public int getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }
}
