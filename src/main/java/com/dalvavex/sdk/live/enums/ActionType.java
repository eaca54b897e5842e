/*
 * Lists the liveness actions, each with a distinct single-bit value (0x02, 0x04, 0x08, 0x10). The
 * value is written to and read back from Parcels, and each action has a Chinese prompt label.
 */
package com.dalvavex.sdk.live.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enumeration of action categories
 */
public enum ActionType implements Parcelable {
    /**
     * 眨眼
     */
    EYE(0x02),
    /**
     * 点头
     */
    NOD(0x04),
    /**
     * 摇头
     */
    SHAKE(0x08),
    /**
     * 张嘴
     */
    MOUTH(0x10);
    public int value;
    ActionType(int value) {
        this.value = value;
    }

    public static final Creator<ActionType> CREATOR = new Creator<ActionType>() {
        @Override
        public ActionType createFromParcel(Parcel source) {
            int value = source.readInt();
            // Values are matched by their flag, not by position. For example, reading 0x08 returns
            // SHAKE, and an unlisted int such as 3 returns null.
            for (ActionType type : ActionType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
        @Override
        public ActionType[] newArray(int size) {
            return new ActionType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }

    public String getLabel(){
        // The empty default is returned only for a constant the switch does not list, and all four
        // constants are listed.
        String label = "";
        switch (this){
            case EYE:
                label = "请眨眨眼";
                break;
            case SHAKE:
                label = "请摇摇头";
                break;
            case NOD:
                label = "请点点头";
                break;
            case MOUTH:
                label = "请张张嘴";
                break;
        }
        return label;
    }

    public int getValue() {
        return value;
    }
}
