/*
 * Two static lists, each filled with one entry on class load: the code 0x3e07 and a 320 by 240 PNG
 * display profile, bit depth 16, colour type 2, compression, filter and interlace 0.
 */
package cn.com.dalrevex.fido.common;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS;

import java.util.ArrayList;
import java.util.List;

public final class PngDisplayParams {
    /**
     * Final and null, so it stays null for the life of the process; check before use.
     */
    public final static List<String> names = null;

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
