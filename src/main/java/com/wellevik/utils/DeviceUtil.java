/*
 * Maps a device name to its icons, a Version object from AppData, a display label and a type name
 * from AppData.deviceTypeList, matching substrings in the order CAR, HOM, EXP, CON. Also maps gas
 * type codes from Config.GasType to a display name, a unit, the matching field of a QhtData and
 * three threshold values. Every method except getDeviceTypeName calls contains directly on its
 * argument, so a null name throws.
 */
package com.wellevik.utils;

import com.common.utils.LogUtil;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.QhtData;
import com.wellevik.bean.QhtType;
import com.wellevik.bean.Version;

public class DeviceUtil {

	/**
	 * Returns two drawable ids. CAR, CON and unmatched names all keep the car pair; a name holding
	 * several keys takes the first in CAR, HOM, EXP order.
	 */
	public static int[] getDeviceIconIds(String deviceTypeName) {
		int[] imgResArr = { R.drawable.device_car_n, R.drawable.device_car_h };

		// Left empty on purpose, since the car icons are already the defaults.
		if (deviceTypeName.contains("CAR")) {

		} else if (deviceTypeName.contains("HOM")) {
			imgResArr[0] = R.drawable.device_home_n;
			imgResArr[1] = R.drawable.device_home_h;

		} else if (deviceTypeName.contains("EXP")) {
			imgResArr[0] = R.drawable.device_anli_n;
			imgResArr[1] = R.drawable.device_anli_h;
		}

		return imgResArr;
	}

	/**
	 * Names are tested in the order CAR, HOM, EXP, CON, and the first match wins. Unmatched names
	 * fall back to version_car.
	 */
	public static Version getDeviceTypeVersion(String typeName) {
		Version version = AppData.version_car;

		if (typeName.contains("CAR")) {
			version = AppData.version_car;

		} else if (typeName.contains("HOM")) {
			version = AppData.version_home;
		} else if (typeName.contains("EXP")) {
			version = AppData.version_exp;
		} else if (typeName.contains("CON")) {
			version = AppData.version_com;
		}

		return version;
	}

	/**
	 * Unmatched names get "便携版" (portable edition); the other branches return the car, home,
	 * professional and wearable labels.
	 */
	public static String getDeviceTypeDesc(String deviceTypeName) {
		String deviceType = "便携版";

		if (deviceTypeName.contains("CAR")) {
			deviceType = "车载版";
		} else if (deviceTypeName.contains("HOM")) {
			deviceType = "家庭版";
		} else if (deviceTypeName.contains("EXP")) {
			deviceType = "专业版";
		} else if (deviceTypeName.contains("CON")) {
			deviceType = "可穿戴版";
		}

		return deviceType;
	}

	/**
	 * A null or unmatched name gives the key "A01". The loop does not stop at the first hit, so
	 * the last list entry whose name contains the key wins. If none does, the result is "QHT-A01";
	 * e.g. "X-HOM-2" looks for any type name containing "HOM".
	 */
	public static String getDeviceTypeName(String name) {
		LogUtil.i("name=" + name);
		String typeKey = "A01";
		if (name != null) {
			if (name.contains("CAR")) {
				typeKey = "CAR";
			} else if (name.contains("HOM")) {
				typeKey = "HOM";
			} else if (name.contains("EXP")) {
				typeKey = "EXP";
			} else if (name.contains("CON")) {
				typeKey = "CON";
			}
		}

		String typeName = "QHT-A01";

		for (QhtType qhtType : AppData.deviceTypeList) {
			if (qhtType.name.contains(typeKey)) {
				typeName = qhtType.name;
			}
		}
		return typeName;
	}

	/**
	 * Unknown codes fall back to the formaldehyde name, as do formaldehyde codes.
	 */
	public static String getGasName(int type) {
		String name = "甲醛";
		switch (type) {
		case Config.GasType.formaldehyde:
			name = "甲醛";
			break;
		case Config.GasType.carbonMonoxide:
			name = "CO";
			break;
		case Config.GasType.carbonDioxide:
			name = "CO2";
			break;
		case Config.GasType.tvoc:
			name = "TVOC";
			break;
		case Config.GasType.pm:
			name = "PM2.5";
			break;
		case Config.GasType.ben:
			name = "苯";
			break;
		}

		return name;
	}

	/**
	 * Every branch returns the same unit, so the result is "mg/m³" for any code.
	 */
	public static String getGasUnit(int type) {
		String unit = "mg/m³";

		switch (type) {
		case Config.GasType.formaldehyde:
			unit = "mg/m³";
			break;
		case Config.GasType.carbonMonoxide:
			unit = "mg/m³";
			break;
		case Config.GasType.carbonDioxide:
			unit = "mg/m³";
			break;
		case Config.GasType.tvoc:
			unit = "mg/m³";
			break;
		case Config.GasType.pm:
			unit = "mg/m³";
			break;
		case Config.GasType.ben:
			unit = "mg/m³";
			break;
		}

		return unit;
	}

	/**
	 * Unknown codes return 0 without reading data; a known code with null data throws.
	 */
	public static float getGasValue(int type, QhtData data) {
		float gasValue = 0f;

		switch (type) {
		case Config.GasType.formaldehyde:
			gasValue = data.formaldehyde;
			break;
		case Config.GasType.carbonMonoxide:
			gasValue = data.carbonMonoxide;
			break;
		case Config.GasType.carbonDioxide:
			gasValue = data.carbonDioxide;
			break;
		case Config.GasType.tvoc:
			gasValue = data.tvoc;
			break;
		case Config.GasType.pm:
			gasValue = data.pm;
			break;
		case Config.GasType.ben:
			gasValue = data.ben;
			break;
		}
		return gasValue;
	}

	// 每种气体的三个阈值，未知类型全为 0
	public static float[] getGasStatusValue(int type) {
		// For the gases filled in here, index 0 is the largest value and index 2 lies between the
		// other two, e.g. formaldehyde gives 0.2, 0.05, 0.1. Benzene keeps all zeros, like an
		// unknown code.
		float[] std = new float[3];
		switch (type) {
		case Config.GasType.formaldehyde:
			// 甲醛
			std[0] = 0.2f;
			std[1] = 0.05f;
			std[2] = 0.1f;
			break;
		case Config.GasType.carbonMonoxide:
			// CO
			std[0] = 0.3f;
			std[1] = 0.1f;
			std[2] = 0.2f;
			break;
		case Config.GasType.carbonDioxide:
			// CO2
			std[0] = 0.3f;
			std[1] = 0.1f;
			std[2] = 0.2f;
			break;
		case Config.GasType.tvoc:
			// TVOC
			std[0] = 3f;
			std[1] = 1f;
			std[2] = 2f;
			break;
		case Config.GasType.pm:
			// PM2.5
			std[0] = 300f;
			std[1] = 50f;
			std[2] = 75f;
			break;
		case Config.GasType.ben:
			break;
		}
		return std;
	}
}
