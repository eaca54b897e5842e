/*
 * Static tables with one code, 0x3e07, and one PNG display profile: 320 by 240 pixels, bit depth
 * 16, colour type 2, and compression, filter and interlace all 0.
 */
package cn.com.dalrevex.fido.common;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS;

import java.util.ArrayList;
import java.util.List;

public final class PngDisplayCache {
    /**
     * Public and mutable; final fixes only the reference, so any caller can add to or clear this
     * shared list.
     */
    public static final List<Short> codes = new ArrayList<>();

    static {
        codes.add((short)0x3e07);
    }

    public static final List<TAG_TC_DISPLAY_PNG_CHARACTERISTICS> displayProfiles
            = new ArrayList<>();

    static {
        TAG_TC_DISPLAY_PNG_CHARACTERISTICS item = new TAG_TC_DISPLAY_PNG_CHARACTERISTICS();
        item.bitDepth = 16;
        item.colorType = 2;
        item.compression = 0;
        item.filter = 0;
        item.height = 240;
        item.interlace = 0;
        item.width = 320;
        displayProfiles.add(item);
    }
}
