/*
 * Mirrors the fields of a PNG IHDR chunk plus the PLTE palette entries. PNG stores width and
 * height as unsigned 32-bit values, so they are held as long. The one-byte fields use short so
 * values from 0 to 255 stay non-negative. Every field is public and is also reachable through
 * plain getters and setters, with no range checks.
 */
package cn.com.dalrevex.fido.bean.authenticator;

import java.util.List;

public class DisplayPNGCharacteristicsDescriptor {

	/** IHDR.width. */
	public long width;
	/** IHDR.height. */
	public long height;
	/** IHDR.bitDepth. */
	public short bitDepth;
	/** IHDR.colorType. */
	public short colorType;
	/** IHDR.compression. */
	public short compression;
	/** IHDR.filter. */
	public short filter;
	/** IHDR.interlace. */
	public short interlace;
	/** PLTE entries. */
	public List<PaletteEntry> plte;
	public long getWidth() {
		return width;
	}
	public void setWidth(long width) {
		this.width = width;
	}
	public long getHeight() {
		return height;
	}
	public void setHeight(long height) {
		this.height = height;
	}
	public short getBitDepth() {
		return bitDepth;
	}
	public void setBitDepth(short bitDepth) {
		this.bitDepth = bitDepth;
	}
	public short getColorType() {
		return colorType;
	}
	public void setColorType(short colorType) {
		this.colorType = colorType;
	}
	public short getCompression() {
		return compression;
	}
	public void setCompression(short compression) {
		this.compression = compression;
	}
	public short getFilter() {
		return filter;
	}
	public void setFilter(short filter) {
		this.filter = filter;
	}
	public short getInterlace() {
		return interlace;
	}
	public void setInterlace(short interlace) {
		this.interlace = interlace;
	}
	/**
	 * Returns the stored list itself, so a caller that changes it changes this descriptor.
	 */
	public List<PaletteEntry> getPlte() {
		return plte;
	}
	public void setPlte(List<PaletteEntry> plte) {
		this.plte = plte;
	}
	
	
}
