/*
 * Holds one RGB palette colour, with each 0 to 255 channel kept in a short so it stays
 * non-negative. There are no setters, so the channels do not change after construction.
 */
package cn.com.dalrevex.fido.bean.authenticator;

public final class PaletteEntry {
	
	private short red;
	private short green;
	private short blue;
	
	   
    public PaletteEntry()
	{		
	}       
	   
	public PaletteEntry(short red1, short green1, short blue1)
	{
		red=red1;
		green=green1;
		blue=blue1;
	}	

	public final short getRed() {
		return red;
	}
	
	public final short getGreen() {		
		return green;
	}
	
	public final short getBlue() {		
		return blue;
	}

}
