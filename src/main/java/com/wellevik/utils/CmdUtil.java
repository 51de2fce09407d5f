/*
 * Builds a byte frame to send to the device: two fixed header bytes, the command code, a length
 * byte, the payload and one fixed end byte.
 */
package com.wellevik.utils;

public class CmdUtil {

	/*
	 * command 表示命令码 ， datas 数据字节数组
	 */
	public static byte[] getSendCMDBytes(int command, byte... datas) {
		byte[] bytes = new byte[datas.length + 5];
		bytes[0] = (byte) 0xF5;
		bytes[1] = (byte) 0xC0;
		bytes[2] = (byte) command;
		// Holds the frame size minus 2; e.g. 2 data bytes give a 7-byte frame and the value 5.
		bytes[3] = (byte) (bytes.length - 2);
		for (int i = 0; i < datas.length; i++) {
			bytes[i + 4] = datas[i];
		}
		bytes[bytes.length - 1] = (byte) 0x4A;
		return bytes;
	}
}
