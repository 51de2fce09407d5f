/*
 * Byte and number helpers that treat bytes as unsigned and render them as fixed-width digit
 * strings.
 */
package com.common.utils;

public class ByteUtil {

	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	// unsigned, padded to the digits 0xFF takes in the radix (two in base 16)
	public static String parseByteToStrByAdix(byte b, int radix) {
		String s = Integer.toString(b & 0xFF, radix);
		// Width is the digit count of 255: 2 in base 16, 8 in base 2, so byte 5 in base 2 becomes
		// 00000101.
		int width = Integer.toString(0xFF, radix).length();
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}

	public static String chageTo10RadixStr(String str, int radix) {
		return String.valueOf(Long.parseLong(str, radix));
	}

	// highFirst: byte [0] holds the highest byte (big-endian)
	public static byte[] intTobytes(int value, int length, boolean highFirst) {
		byte[] bs = new byte[length];
		for (int i = 0; i < length; i++) {
			// E.g. 0x1234 with length 2 gives {0x12, 0x34} when highFirst, otherwise {0x34, 0x12}.
			int shift = 8 * (highFirst ? length - 1 - i : i);
			// Shifting a long keeps shifts of 32 or more meaningful for lengths over 4, giving
			// sign bytes instead of repeating the low bytes.
			bs[i] = (byte) ((long) value >> shift);
		}
		return bs;
	}

	public static String bytesToString(byte[] bs, int radix) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bs) {
			// E.g. {0x0A, 0xFF} in base 16 gives 0A FF.
			sb.append(parseByteToStrByAdix(b, radix).toUpperCase()).append(' ');
		}
		return sb.toString().trim();
	}
}
