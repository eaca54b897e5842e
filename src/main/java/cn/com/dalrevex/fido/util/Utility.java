/*
 * Stateless static helpers for fixed-width numbers and strings in byte arrays, plus upper-cased
 * device maker and brand (empty when unset).
 */
package cn.com.dalrevex.fido.util;

import android.os.Build;

/**
 * Little-endian byte helpers for the UAF TLV classes. A read past the end of the data gives 0,
 * so a parser's "next tag" loop ends there instead of throwing.
 */
public final class Utility {

	private Utility() {
	}

	public static int byteToShort(byte[] b, int start, int end) {
		if (b == null || start < 0 || start + 2 > b.length) {
			return 0;
		}
		// E.g. bytes 0x34, 0x12 give 0x1234; the 0xFF masks stop negative bytes from
		// sign-extending.
		return (b[start] & 0xFF) | ((b[start + 1] & 0xFF) << 8);
	}

	public static int byteToInt(byte[] b, int start, int end) {
		if (b == null || start < 0 || start + 4 > b.length) {
			return 0;
		}
		// A top byte of 0x80 or more yields a negative int.
		return (b[start] & 0xFF) | ((b[start + 1] & 0xFF) << 8) | ((b[start + 2] & 0xFF) << 16) | ((b[start + 3] & 0xFF) << 24);
	}

	public static void shortToByte(byte[] b, int start, int end, int value) {
		// Needs start + 2 within b, else ArrayIndexOutOfBoundsException.
		b[start] = (byte) value;
		b[start + 1] = (byte) (value >> 8);
	}

	public static void intToByte(byte[] b, int start, int end, int value) {
		for (int i = 0; i < 4; i++) {
			b[start + i] = (byte) (value >> (8 * i));
		}
	}

	public static String byteToStr(byte[] b, int start, int end) {
		return new String(b, start, Math.min(end, b.length) - start);
	}

	public static void strToByte(byte[] b, int start, int end, String s) {
		byte[] src = s.getBytes();
		// Copies at most end - start bytes: longer strings are cut, and shorter ones leave the
		// rest of the range unchanged.
		System.arraycopy(src, 0, b, start, Math.min(src.length, end - start));
	}

	public static byte[] strToByte(String s) {
		return s.getBytes();
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
	}

	public static String getBrand() {
		return Build.BRAND == null ? "" : Build.BRAND.toUpperCase();
	}
}
