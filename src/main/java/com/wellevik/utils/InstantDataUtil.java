/*
 * Decodes frames from the device by the command byte at index 2 and merges each value into one
 * running QhtData snapshot. A frame whose length differs from the one expected for its command is
 * ignored. Temperature, humidity and battery frames only update the snapshot. Each accepted gas
 * frame also appends a clone of it, tagged with the connected device's mac and type, to
 * AppData.instantDataList. That list is trimmed to its newest 60 entries, then a local
 * INSTANT_DATA_UPDATED broadcast goes out. Gas readings share one timestamp that throttles them.
 */
package com.wellevik.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.common.utils.ByteUtil;
import com.common.utils.LogUtil;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.bean.QhtData;

public class InstantDataUtil {

	static final String TAG = "InstantDataUtil";

	/**
	 * The running snapshot that gathers the latest value of each field; the list receives clone()
	 * results, not this object.
	 */
	private static QhtData instantData = new QhtData();

	/**
	 * A single timestamp shared by all gas types, so a reading of one gas can block a reading of
	 * another for 2000 ms.
	 */
	static long lastReceiveGasTime = 0;

	public static void deal(Context ctx, byte[] returnBuf) {

		int type = returnBuf[2];
		// Java bytes are signed, so codes of 0x80 and above come back negative; adding 256
		// restores them, e.g. -16 becomes 240.
		if (type < 0) {
			type += 256;
		}
		switch (type) {

		case 0x01:
			// 温度

			if (returnBuf.length == 10) {
				// Bytes 5 and 6 become the integer and fraction parts, joined by a dot; e.g. 25
				// and 3 give "25.3", which parses to 25.3.
				String temperatureStr = ByteUtil.byteToInt(returnBuf[5]) + "."
						+ ByteUtil.byteToInt(returnBuf[6]);
				// The snapshot is replaced by a clone before the temperature is written into it.
				instantData = instantData.clone();
				instantData.temperature = Float.parseFloat(temperatureStr);
			}

			break;
		case 0x02:
			// 湿度
			if (returnBuf.length == 6) {
				// The humidity is byte 4 read as an integer, e.g. 0x37 gives 55.
				String humidityStr = ByteUtil.byteToInt(returnBuf[4]) + "";
				instantData.humidity = Float.parseFloat(humidityStr);
			}
			break;
		case 0x03:
			// 电量
			if (returnBuf.length == 7) {
				// Bytes 4 and 5 are turned into hex text, joined as high then low, and parsed back
				// to decimal.
				String highStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[4], 16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				String electricityStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				instantData.electricity = Float.parseFloat(electricityStr);
			}

			break;
		case 0x16:
			// 甲醛
			if (returnBuf.length == 8) {
				// A gas frame arriving less than 2000 ms after the last accepted gas frame is
				// dropped before the timestamp is moved.
				if (System.currentTimeMillis() - lastReceiveGasTime < 2000) {
					break;
				}
				lastReceiveGasTime = System.currentTimeMillis();
				String highStr = ByteUtil.parseByteToStrByAdix(returnBuf[4],
						16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				String ppbStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				// The 16-bit raw value is divided by 100; e.g. a raw value of 12 is stored as
				// 0.12.
				String valueStr = (Float.parseFloat(ppbStr) / 100f) + "";
				instantData.formaldehyde = Float.parseFloat(valueStr);
				// With no connected device, the value stays in the snapshot, but nothing is
				// appended and nothing is broadcast; the break leaves the switch.
				if (AppData.nowConnectDevice != null) {
					instantData.mac = AppData.nowConnectDevice.mac;
					instantData.typeName = AppData.nowConnectDevice.typeName;
					AppData.instantDataList.add(instantData.clone());
				} else {
					break;
				}
				// Entries are removed from the front, so only the 60 newest are kept; e.g. with 63
				// entries, three are removed.
				int len = AppData.instantDataList.size();
				if (len > 60) {
					for (int i = 0, l = len - 60; i < l; i++) {
						AppData.instantDataList.remove(0);
					}
				}
				// LocalBroadcastManager delivers only inside this app's process.
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(Config.Actions.INSTANT_DATA_UPDATED));
			}
			break;
		case 0x18:
			// 一氧化碳
			if (returnBuf.length == 8) {
				if (System.currentTimeMillis() - lastReceiveGasTime < 2000) {
					break;
				}
				lastReceiveGasTime = System.currentTimeMillis();
				String highStr = ByteUtil.parseByteToStrByAdix(returnBuf[4],
						16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				String rawStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				String valueStr = (Float.parseFloat(rawStr) / 100f) + "";
				instantData.carbonMonoxide = Float.parseFloat(valueStr);

				if (AppData.nowConnectDevice != null) {
					instantData.mac = AppData.nowConnectDevice.mac;
					instantData.typeName = AppData.nowConnectDevice.typeName;
					AppData.instantDataList.add(instantData.clone());
				} else {
					break;
				}
				int len = AppData.instantDataList.size();
				if (len > 60) {
					for (int i = 0, l = len - 60; i < l; i++) {
						AppData.instantDataList.remove(0);
					}
				}
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(Config.Actions.INSTANT_DATA_UPDATED));
			}

			break;
		case 0x19:
			// 二氧化碳
			if (returnBuf.length == 8) {
				if (System.currentTimeMillis() - lastReceiveGasTime < 2000) {
					break;
				}
				lastReceiveGasTime = System.currentTimeMillis();
				String highStr = ByteUtil.parseByteToStrByAdix(returnBuf[4],
						16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				String rawStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				String valueStr = (Float.parseFloat(rawStr) / 100f) + "";
				instantData.carbonDioxide = Float.parseFloat(valueStr);

				if (AppData.nowConnectDevice != null) {
					instantData.mac = AppData.nowConnectDevice.mac;
					instantData.typeName = AppData.nowConnectDevice.typeName;
					AppData.instantDataList.add(instantData.clone());
				} else {
					break;
				}
				int len = AppData.instantDataList.size();
				if (len > 60) {
					for (int i = 0, l = len - 60; i < l; i++) {
						AppData.instantDataList.remove(0);
					}
				}
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(Config.Actions.INSTANT_DATA_UPDATED));
			}
			break;

		case 0x1A:
			// PM2.5
			if (returnBuf.length == 8) {

				if (System.currentTimeMillis() - lastReceiveGasTime < 2000) {
					break;
				}
				lastReceiveGasTime = System.currentTimeMillis();
				String highStr = ByteUtil.parseByteToStrByAdix(returnBuf[4],
						16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				// PM2.5 is not divided by 100; e.g. a raw value of 35 is stored as 35.0.
				String valueStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				valueStr = (Float.parseFloat(valueStr)) + "";

				instantData.pm = Float.parseFloat(valueStr);

				if (AppData.nowConnectDevice != null) {
					instantData.mac = AppData.nowConnectDevice.mac;
					instantData.typeName = AppData.nowConnectDevice.typeName;
					AppData.instantDataList.add(instantData.clone());
				} else {
					break;
				}
				int len = AppData.instantDataList.size();
				if (len > 60) {
					for (int i = 0, l = len - 60; i < l; i++) {
						AppData.instantDataList.remove(0);
					}
				}
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(Config.Actions.INSTANT_DATA_UPDATED));
			}
			break;
		case 0x1B:
			LogUtil.e("解析TVOC==========");
			// TVOC

			if (returnBuf.length == 8) {
				LogUtil.e("TVOC长度-----------");
				// TVOC frames skip the 2000 ms check but still reset the timestamp, so a TVOC
				// reading can hold back the next reading of any other gas.
				lastReceiveGasTime = System.currentTimeMillis();
				String highStr = ByteUtil.parseByteToStrByAdix(returnBuf[4],
						16);
				String lowStr = ByteUtil.parseByteToStrByAdix(
						returnBuf[5], 16);
				String seqStr = highStr + lowStr;
				String rawStr = ByteUtil.chageTo10RadixStr(seqStr, 16);
				String valueStr = (Float.parseFloat(rawStr) / 100f) + "";
				LogUtil.e("获取到TVOC=" + valueStr);
				instantData.tvoc = Float.parseFloat(valueStr);

				if (AppData.nowConnectDevice != null) {
					instantData.mac = AppData.nowConnectDevice.mac;
					instantData.typeName = AppData.nowConnectDevice.typeName;
					AppData.instantDataList.add(instantData.clone());
				} else {
					break;
				}
				int len = AppData.instantDataList.size();
				if (len > 60) {
					for (int i = 0, l = len - 60; i < l; i++) {
						AppData.instantDataList.remove(0);
					}
				}
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(
						new Intent(Config.Actions.INSTANT_DATA_UPDATED));
			}
			break;
		}
	}

}
