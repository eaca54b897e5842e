/*
 * Reads fixed PNG header fields and then a palette from one byte array: a 4-byte width and height,
 * five single bytes, then 6-byte palette entries until fewer than 6 bytes remain.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.bean.authenticator.PaletteEntry;
import cn.com.dalrevex.fido.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class TAG_TC_DISPLAY_PNG_CHARACTERISTICS {
    public int width;
    public int height;
    public byte bitDepth;
    public byte colorType;
    public byte compression;
    public byte filter;
    public byte interlace;
    public List<PaletteEntry> plte;

    public final void parse(byte[] byteData) {
        int dataIdx = 0;
        int len = byteData.length;
        // These reads have no size check, so the header reads need at least 13 bytes in all.
        this.width = Utility.byteToInt(byteData, dataIdx, dataIdx += 4);
        this.height = Utility.byteToInt(byteData, dataIdx, dataIdx += 4);
        this.bitDepth = byteData[dataIdx++];
        this.colorType = byteData[dataIdx++];
        this.compression = byteData[dataIdx++];
        this.filter = byteData[dataIdx++];
        this.interlace = byteData[dataIdx++];
        // palette entries (PLTE)
        this.plte = new ArrayList<>();
        // Each entry holds three 2-byte values; with 25 bytes, the 13-byte header leaves 12,
        // giving two entries, and any 1 to 5 trailing bytes are ignored.
        while (len - dataIdx >= 6) {
            short red = (short) Utility.byteToShort(byteData, dataIdx, dataIdx += 2);
            short green = (short) Utility.byteToShort(byteData, dataIdx, dataIdx += 2);
            short blue = (short) Utility.byteToShort(byteData, dataIdx, dataIdx += 2);
            PaletteEntry color = new PaletteEntry(red, green, blue);
            plte.add(color);
        }
    }
}
