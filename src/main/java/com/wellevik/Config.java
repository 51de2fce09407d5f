/*
 * Gathers the app's constants: local broadcast action names, server endpoint URLs, numeric result
 * codes, device type names, gas ids and display units. It also provides a helper that joins query
 * pairs into one string.
 */
package com.wellevik;

public class Config {
    public static String projectName = "WellevikAirGuard";

    /**
     * Action strings sent through LocalBroadcastManager; App sends CONNECT_STATE_UPDATED and
     * DEVICE_VERSION_GETED, and listeners must register with the same strings to receive them.
     */
    public static class Actions {
        public static String INSTANT_DATA_UPDATED = "instant_data_updated";//即时数据更新成功
        public static String CONNECT_STATE_UPDATED = "connect_state_updated";//蓝牙连接状态改变
        public static String DEVICE_VERSION_GETED = "device_version_geted";//设备版本获取成功
    }

    public class Urls {
        /**
         * The base can be overridden with the wellevik.api.base system property. It is read once,
         * when Urls is first loaded, so every endpoint below keeps that value and later changes to
         * the property have no effect.
         */
        public static final String base = System.getProperty("wellevik.api.base", "https://203.0.113.10:8084/api");
        public static final String sync_download = base+"/security/synchronous_download";       //同步下载
        public static final String sync_upload = base+"/security/synchronous_upload";   //添加同步下载队列
        public static final String sync_delete_one = base+"/security/clear_one";//删除下载队列
        public static final String sync_delete_all = base+"/security/clear_all";//清空排队
        public static final String device_version_upload = base+"/security/upgrade_notice";//上传下载的版本号
        public static final String regist = base+"/insecure/register"; //注册
        public static final String login = base+"/insecure/signin"; //登陆
        public static final String vcode_get = base+"/insecure/verify_code"; //获取验证码
        public static final String reset_pw = base+"/insecure/find_pwd"; //重置密码
        public static final String update_pw = base+"/security/password"; //修改密码
        public static final String device_type = base+"/security/equipment_types";    //设备类型
        public static final String device = base+"/security/equipment";    //设备
        public static final String share_trend = base + "/security/trend_share";   //趋势图分享
        public static final String share_instant = base + "/security/transient_share";   //即时数据分享
        public static final String version_app = base + "/version/apk";   //app版本
        public static final String version_device = base + "/version/hardwares";   //硬件版本
        public static final String news = base + "/insecure/news";   //新闻列表
        public static final String system_time = base + "/system/current/millis";   //系统时间
        public static final String device_data = base + "/security/equipment_record";   //设备数据
        public static final String device_trend = base + "/security/equipment_record_statistics";   //设备数据统计
    }

    /**
     * Result codes compared against HttpTask responses, where App treats only SUCCESSFUL as
     * success. Some values repeat (65520 and 65535 each have two names), so a code cannot always
     * be traced back to a single name.
     */
    public class HttpCode {
        public final static int SUCCESSFUL= 0;
        public final static int UNKNOWN_ERROR = 65535;
        public final static int METHOD_ARGUMENT_NOT_VALID = 65520;
        public final static int REQUEST_ENTITY_BLANK = 65520;
        public final static int CUSTOMER_LOCKED = 65521;
        public final static int UNDEFINED = 65535;
        public final static int APP_NETWORK_ERROR = -1;
        public final static int APP_NETWORK_NO = -2;
        public final static int APP_EXCEPTION = -3;
        public final static int BAD_CREDENTIAL = 10001;
        public final static int RESERVED_ENTITY = 10002;
        public final static int SMS_SEND_FAILED = 10003;
        public final static int USER_NO_SUCH = 10004;
        public final static int USER_DUPLICATE = 10005;
        public final static int CELL_NO_EMPTY = 10006;
        public final static int CELL_NO_INVALID = 10007;
        public final static int PASSWORD_EMPTY = 10008;
        public final static int PASSWORD_INVALID = 10009;
        public final static int VERIFICATION_CODE_EMPTY = 10010;
        public final static int VERIFICATION_CODE_INVALID = 10011;
        public final static int REGISTER_CELLNO_DUPLICATE = 10012;
        public final static int RESET_CELLNO_NOTEXIST = 10013;
        public final static int MODIFY_CELLNO_NOTEXIST = 10014;
        public final static int ORIGINAL_PASSWORD_ERROR = 10015;
        public final static int SEARCH_LIMIT_50 = 10016;
        public final static int NO_SUCH_EQUIPMENT = 10019;
        public final static int EQUIPMENT_REPEAT_ADDITION = 10021;
        public final static int MAC_ADDRESS_INVALID = 10018;
        public final static int CODE_REQUIRED = 40001;
        public final static int CODE_EXPIRE = 40002;
        public final static int CODE_INVALID = 40003;
        public final static int TICKET_REQUIRED = 40004;
        public final static int TICKET_INVALID = 40005;
        public final static int TICKET_EXPIRED = 40006;
        public final static int ILLEGAL_STATE = 40007;
        public final static int TOKEN_REQUIRED = 40008;
        public final static int TOKEN_INVALID = 40009;
        public final static int TOKEN_EXPIRED = 40010;
        public final static int VERSION_INVALID = 40011;
        public final static int ILLEGAL_PARAMETER = 40012;
        public final static int ENTITY_NO_SUCH = 40013;
        public final static int QUANTITY_INVALID= 40014;
    }

    /**
     * Pairs key[i] with value[i] up to the length of the shorter array, with nothing between key
     * and value and & between pairs. Keys {"a=","b="} with values {"1","2","3"} give a=1&b=2, and
     * the third value is dropped. Empty arrays give an empty string, and a null array throws.
     */
    public static String compriseUrl(String[] key, String[] value){
        String re = "";
        int count = Math.min(key.length,value.length);
        for(int i =0;i<count;i++){
            if(i>0) re = re + "&";
            re = re + key[i] +value[i];
        }
        return re;
    }

    /**
     * Compared case-insensitively against type names in AppData.getSupportGas; App also compares
     * typeName against the same QHT-A01 literal.
     */
    public static class DeviceType {
        public  static final String QHTA01 = "QHT-A01";
        public  static final String QHTCAR = "QHT-CAR";
        public  static final String QHTEXP = "QHT-EXP";
        public  static final String QHTHOM = "QHT-HOM";
        public  static final String QHTCON = "QHT-CON";
    }

    /**
     * Integer gas ids stored in AppData.support_gas; their order in that array is set by
     * getSupportGas, not by these values.
     */
    public static class GasType{
        public static final int formaldehyde = 0;
        public static final int carbonMonoxide = 1;
        public static final int carbonDioxide = 2;
        public static final int tvoc = 3;
        public static final int pm = 4;
        public static final int ben = 5;
    }

    /**
     * Unit suffixes shown with readings: percent, degrees Celsius and milligrams per cubic metre.
     */
    public static class Unit{
        public static final String bfh = "％";
        public static final String ssd = "℃";
        public static final String stere = "mg/m³";
    }
}
