/*
 * Turns device trend frames into hourly QhtData records in AppData.deviceDataMap. Temperature,
 * humidity and TVOC frames carry 12 one-byte readings, while formaldehyde and PM2.5 frames carry 6
 * two-byte readings scaled by 100. The frame index sets the first hour, each reading's hour
 * becomes a millisecond offset, and that offset is used as the map key. Only hours later than
 * PrefsManager's last sync time are written, and an existing record is reused, so different
 * readings for one hour merge into one QhtData. The static hourTime is shared state that each
 * reading overwrites.
 */
package com.wellevik.utils;

import android.content.Context;

import com.common.utils.ByteUtil;
import com.wellevik.AppData;
import com.wellevik.bean.QhtData;
import com.wellevik.core.PrefsManager;

import java.text.DecimalFormat;

public class TrendDataUtil {
	static final String TAG = "TrendDataUtil";
	/**
	 * The value is formatted and parsed back so each stored float keeps at most two decimals, for
	 * example 0.1234 becomes 0.12.
	 */
	private static DecimalFormat mDf = new DecimalFormat("0.00");
	// 每小时数据的时间
	private static long hourTime = 0;
	/**
	 * Parses one trend frame. Each reading is keyed by its hour of the day, taken from the frame
	 * number and its place in the frame. Frames with other cmdid values are ignored.
	 */
	public static void deal(Context context, byte[] bs) {
		// Header bytes are read as signed Java bytes: bs[2] is the command, bs[4] the frame count
		// and bs[5] the frame index.
		int len = bs.length;
		int cmdid = bs[2];
		int totalFrame = bs[4]; //总帧数
		int currentFrame = bs[5]; //当前帧
		switch (cmdid) {
		case 0x2B: //温度
		case 0x2C: // 湿度
			// A 19-byte frame puts the 12 single-byte readings in bs[6] through bs[17].
			if (len != 19) {
				return;
			}
			float[] values = new float[12];
			for (int i = 0; i < 12; i++) {
				String hexStr = ByteUtil.parseByteToStrByAdix(bs[6 + i], 16);
				values[i] = Float
						.parseFloat(ByteUtil.chageTo10RadixStr(hexStr, 16));
				values[i] = Float
						.parseFloat(mDf.format(values[i])); // 保留两位小数

			}
			// Frames other than 0, 1 and 2 keep num at 0.
			int num = 0;
			// Frames 0 and 1 both start at hour 0 and frame 2 starts at hour 12, so two frames of
			// 12 readings cover a day.
			if (currentFrame == 0) { // 从0时刻开始
				hourTime = 0;
				num = 0;
			} else if (currentFrame == 1) {
				num = 0;
			} else if (currentFrame == 2) {
				num = 12;
			}
			for (int i = 0; i < 12; i++) {
				// The offset stays within int range, since i + num is at most 23.
				hourTime = (i + num) * 60 * 60 * 1000; // 小时转换为毫秒
				// A reading whose offset is equal to or below the last sync value is dropped.
				if(hourTime>PrefsManager.get().getLastSyncDayTime()){
					// A record found here may already hold other kinds of readings for this hour,
					// and only the field for this command is overwritten.
					QhtData qhtData = AppData.deviceDataMap.get(hourTime);
					if(qhtData == null){
						qhtData = new QhtData();
						// 设置key
						AppData.deviceDataMap.put(hourTime, qhtData);
					} 
					
					// 温度
					if(cmdid == 0x2B){
						qhtData.temperature = values[i];
					} else if(cmdid == 0x2C) {// 加入湿度
						qhtData.humidity = values[i];
					}
				}
			}
			break;
		case 0x1C: // 甲醛
			if (len != 19) {
				return;
			}
			values = new float[6];
			for (int i = 0; i < 6; i++) {
				// Each reading is two bytes, high then low, joined as hex text, and six of them
				// fill bs[6] through bs[17].
				String highStr = ByteUtil.parseByteToStrByAdix(bs[6 + i * 2], 16);
				String lowStr = ByteUtil.parseByteToStrByAdix(bs[7 + i * 2], 16);
				values[i] = Float.parseFloat(ByteUtil
						.chageTo10RadixStr(highStr + lowStr, 16));
				// The device sends values times 100, so a raw value of 1234 is stored as 12.34.
				values[i] = Float
						.parseFloat(mDf.format(values[i] / 100));// 放大一百倍了 保留两位小数
			}
			num = 0;
			// Frames 0 and 1 start at hour 0, then 2, 3 and 4 start at hours 6, 12 and 18, so four
			// six-reading frames cover a day.
			if (currentFrame == 0) { // 从0时刻开始
				hourTime = 0;
				num = 0;
			} else if (currentFrame == 1) {
				num = 0;
			} else if (currentFrame == 2) {
				num = 6;
			} else if (currentFrame == 3) {
				num = 12;
			} else if (currentFrame == 4) {
				num = 18;
			}
			for (int i = 0; i < 6; i++) {
				hourTime = (i + num) * 60 * 60 * 1000; // 小时转换为毫秒
				if(hourTime>PrefsManager.get().getLastSyncDayTime()){
					QhtData qhtData = AppData.deviceDataMap.get(hourTime);
					if(qhtData == null){
						qhtData = new QhtData();
						// 设置key
						AppData.deviceDataMap.put(hourTime, qhtData);
					} 
					// 更新MAC 和 TYPE
					qhtData.mac = AppData.nowSelectDevice.mac;
					qhtData.typeName = AppData.nowSelectDevice.typeName;
					
					// 添加时间
					qhtData.timestamp = hourTime;
					// 更新数值
					qhtData.formaldehyde = values[i];
				}
			}
			break;
		case 0x20: // PM2.5
			if (len != 19) {
				return;
			}
			values = new float[6];
			for (int i = 0; i < 6; i++) {
				// PM2.5 uses the same two-byte, divide-by-100 decoding as formaldehyde.
				String highStr = ByteUtil.parseByteToStrByAdix(bs[6 + i * 2], 16);
				String lowStr = ByteUtil.parseByteToStrByAdix(bs[7 + i * 2], 16);
				values[i] = Float.parseFloat(ByteUtil
						.chageTo10RadixStr(highStr + lowStr, 16));
				values[i] = Float
						.parseFloat(mDf.format(values[i] / 100));// 放大一百倍了
			}
			num = 0;
			// Uses the same hour mapping as formaldehyde: six readings per frame, four frames per
			// day.
			if (currentFrame == 0) { // 从0时刻开始
				hourTime = 0;
				num = 0;
			} else if (currentFrame == 1) {
				num = 0;
			} else if (currentFrame == 2) {
				num = 6;
			} else if (currentFrame == 3) {
				num = 12;
			} else if (currentFrame == 4) {
				num = 18;
			}
			for (int i = 0; i < 6; i++) {
				hourTime = (i + num) * 60 * 60 * 1000; // 小时转换为毫秒
				if(hourTime>PrefsManager.get().getLastSyncDayTime()){
					QhtData qhtData = AppData.deviceDataMap.get(hourTime);
					if(qhtData == null){
						qhtData = new QhtData();
						// 设置key
						AppData.deviceDataMap.put(hourTime, qhtData);
					} 
					// 更新MAC 和 TYPE
					qhtData.mac = AppData.nowSelectDevice.mac;
					qhtData.typeName = AppData.nowSelectDevice.typeName;
					
					// 添加时间
					qhtData.timestamp = hourTime;
					// 更新数值
					qhtData.pm = values[i];
				}
			}
			break;
		case 0x21: // TVOC
			if (len != 19) {
				return;
			}
			// TVOC uses the same single-byte layout as temperature and humidity.
			values = new float[12];
			for (int i = 0; i < 12; i++) {
				String hexStr = ByteUtil.parseByteToStrByAdix(bs[6 + i], 16);
				values[i] = Float
						.parseFloat(ByteUtil.chageTo10RadixStr(hexStr, 16));
				values[i] = Float
						.parseFloat(mDf.format(values[i])); // 保留两位小数
			}
			num = 0;
			// Uses the same two-frame hour mapping as temperature, with frame 2 starting at hour
			// 12.
			if (currentFrame == 0) { // 从0时刻开始
				hourTime = 0;
				num = 0;
			} else if (currentFrame == 1) {
				num = 0;
			} else if (currentFrame == 2) {
				num = 12;
			}
			for (int i = 0; i < 12; i++) {
				hourTime = (i + num) * 60 * 60 * 1000; // 小时转换为毫秒
				if(hourTime>PrefsManager.get().getLastSyncDayTime()){
					QhtData qhtData = AppData.deviceDataMap.get(hourTime);
					if(qhtData == null){
						qhtData = new QhtData();
						// 设置key
						AppData.deviceDataMap.put(hourTime, qhtData);
					} 
					// 更新MAC 和 TYPE
					qhtData.mac = AppData.nowSelectDevice.mac;
					qhtData.typeName = AppData.nowSelectDevice.typeName;
					
					// 添加时间
					qhtData.timestamp = hourTime;
					
					// TVOC
					qhtData.tvoc = values[i];
				}
			}
			break;
		default:
			break;
		}
	}
}
