/*
 * Holds process-wide static state shared by screens and by the Bluetooth receiver in App: the
 * logged-in user, the selected and connected devices, downloaded lists, per-session device data
 * and progress flags. reset clears only the per-device session part and leaves the user, the
 * device and news lists and the versions intact. getSupportGas fills support_gas from a device
 * type name.
 */
package com.wellevik;

import com.google.gson.Gson;
import com.wellevik.bean.News;
import com.wellevik.bean.QhtData;
import com.wellevik.bean.QhtDevice;
import com.wellevik.bean.QhtType;
import com.wellevik.bean.User;
import com.wellevik.bean.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppData {

	public static int screenHeight=1280,screenWidth=720;
	public static long serverTime=0;
	public static User user=null;
	public static Gson gson = new Gson();
	public static QhtDevice nowSelectDevice = null;
	public static QhtDevice nowConnectDevice = null;
	public static List<QhtDevice> deviceList=new ArrayList<>();
	public static List<News> newsList=new ArrayList<>();
	public static String newsKeyWords="";
	public static List<QhtType> deviceTypeList=new ArrayList<>();
	public static List<QhtData> instantDataList=new ArrayList<>();
	/**
	 * A TreeMap keeps the entries in ascending order of their Long key.
	 */
	public static Map<Long,QhtData> deviceDataMap=new TreeMap<>();
	public static int[] support_gas;
	/**
	 * Set true only when the device acknowledges the time command; while it is false, each service
	 * discovery in App sends the time again.
	 */
	public static boolean isHasSetTime=false;
	public static byte deviceDataGetDay = 0;
	public static boolean isDeviceDataDayGetComplete = false;
	public static boolean isDeviceDataAllGetComplete = false;
	/**
	 * Empty means the version is not yet known, and App then asks the device for it on service
	 * discovery.
	 */
	public static String device_version="";
	//应用升级版本
	public static Version version_app,version_home,version_car,version_exp,version_com;

	public static void reset(){
		instantDataList.clear();
		deviceDataMap.clear();
		isHasSetTime=false;
		deviceDataGetDay=0;
		isDeviceDataDayGetComplete = false;
		isDeviceDataAllGetComplete = false;
		device_version="";
	}

	/**
	 * The name must be non-null because equalsIgnoreCase is called on it. A name that matches no
	 * type leaves support_gas as it was, which may be null. QHT-CAR, QHT-HOM and QHT-CON share the
	 * same five gases in the same order.
	 */
	public  static void getSupportGas(String deviceTypeName){
		if(deviceTypeName.equalsIgnoreCase(Config.DeviceType.QHTA01)){
			support_gas = new int[1];
			support_gas[0]=Config.GasType.formaldehyde;
		}
		else if(deviceTypeName.equalsIgnoreCase(Config.DeviceType.QHTCAR)){
			support_gas = new int[5];
			support_gas[0]= Config.GasType.formaldehyde;
			support_gas[1]= Config.GasType.carbonDioxide;
			support_gas[2]= Config.GasType.carbonMonoxide;
			support_gas[3]= Config.GasType.pm;
			support_gas[4]= Config.GasType.tvoc;
		}
		else if(deviceTypeName.equalsIgnoreCase(Config.DeviceType.QHTEXP)){
			support_gas = new int[2];
			support_gas[0]= Config.GasType.pm;
			support_gas[1]= Config.GasType.tvoc;
		}
		else if(deviceTypeName.equalsIgnoreCase(Config.DeviceType.QHTHOM)){
			support_gas = new int[5];
			support_gas[0]= Config.GasType.formaldehyde;
			support_gas[1]= Config.GasType.carbonDioxide;
			support_gas[2]= Config.GasType.carbonMonoxide;
			support_gas[3]= Config.GasType.pm;
			support_gas[4]= Config.GasType.tvoc;
		}
		else if(deviceTypeName.equalsIgnoreCase(Config.DeviceType.QHTCON)){
			support_gas = new int[5];
			support_gas[0]=Config.GasType.formaldehyde;
			support_gas[1]=Config.GasType.carbonDioxide;
			support_gas[2]=Config.GasType.carbonMonoxide;
			support_gas[3]=Config.GasType.pm;
			support_gas[4]=Config.GasType.tvoc;
		}
	}
}
