/*
 * Holds one Volley request queue for the app and a table that turns app and server error codes
 * into user-facing messages. init must run once before get(); it builds the singleton and fills
 * the table, and later calls do nothing. Callers queue requests through addToRequestQueue and
 * cancel them by tag, and getErrorMsg reads the table.
 */
package com.wellevik.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.common.utils.LogUtil;
import com.wellevik.Config;

import java.util.HashMap;
import java.util.Map;

public class HttpManager {
    private RequestQueue mRequestQueue;

    private static HttpManager mInstance;

    private static Context mAppContext;
    /**
     * Public and static, filled only by the first init; several codes share one message, as the
     * three TOKEN_* codes do.
     */
    public static Map<Integer,String> mErrorCodeMap = new HashMap<Integer,String>();

    public static void  init(Context context){
        // Only the first call builds the instance and fills the table; later calls, even with
        // another context, change nothing.
        if (mInstance == null){
            mInstance = new HttpManager(context);
            //常用错误码
            mErrorCodeMap.put(Config.HttpCode.APP_NETWORK_ERROR, "网络出错");
            mErrorCodeMap.put(Config.HttpCode.APP_NETWORK_NO, "亲，没有网络连接哦");
            mErrorCodeMap.put(Config.HttpCode.APP_EXCEPTION, "异常出错");
            mErrorCodeMap.put(Config.HttpCode.BAD_CREDENTIAL, "用户名或密码出错");
            mErrorCodeMap.put(Config.HttpCode.RESERVED_ENTITY, "保留实体");
            mErrorCodeMap.put(Config.HttpCode.SMS_SEND_FAILED, "发送短信失败");
            mErrorCodeMap.put(Config.HttpCode.USER_NO_SUCH, "没有对应用户");
            mErrorCodeMap.put(Config.HttpCode.USER_DUPLICATE, "用户重复了");
            mErrorCodeMap.put(Config.HttpCode.CELL_NO_EMPTY, "手机号为空");
            mErrorCodeMap.put(Config.HttpCode.CELL_NO_INVALID, "手机号不正确");
            mErrorCodeMap.put(Config.HttpCode.PASSWORD_EMPTY, "密码为空");
            mErrorCodeMap.put(Config.HttpCode.PASSWORD_INVALID, "密码不正确");
            mErrorCodeMap.put(Config.HttpCode.VERIFICATION_CODE_EMPTY, "验证码为空");
            mErrorCodeMap.put(Config.HttpCode.VERIFICATION_CODE_INVALID, "验证码不正确");
            mErrorCodeMap.put(Config.HttpCode.REGISTER_CELLNO_DUPLICATE, "手机号已经存在");
            mErrorCodeMap.put(Config.HttpCode.RESET_CELLNO_NOTEXIST, "手机号不存在");
            mErrorCodeMap.put(Config.HttpCode.MODIFY_CELLNO_NOTEXIST, "手机号不存在");
            mErrorCodeMap.put(Config.HttpCode.ORIGINAL_PASSWORD_ERROR, "原密码错误");
            mErrorCodeMap.put(Config.HttpCode.SEARCH_LIMIT_50, "搜索限制小于50条记录");
            mErrorCodeMap.put(Config.HttpCode.MAC_ADDRESS_INVALID, "MAC地址错误");
            mErrorCodeMap.put(Config.HttpCode.NO_SUCH_EQUIPMENT, "没有对应的设备");
            mErrorCodeMap.put(Config.HttpCode.EQUIPMENT_REPEAT_ADDITION, "设备重复添加了");
            mErrorCodeMap.put(Config.HttpCode.CODE_REQUIRED, "编码是必须得");
            mErrorCodeMap.put(Config.HttpCode.CODE_EXPIRE, "编码过期");
            mErrorCodeMap.put(Config.HttpCode.CODE_INVALID, "编码不正确");
            mErrorCodeMap.put(Config.HttpCode.TICKET_REQUIRED, "您还未登录");
            mErrorCodeMap.put(Config.HttpCode.TICKET_INVALID, "用户不合法");
            mErrorCodeMap.put(Config.HttpCode.TICKET_EXPIRED, "用户过期");
            mErrorCodeMap.put(Config.HttpCode.ILLEGAL_STATE, "状态不合法");
            mErrorCodeMap.put(Config.HttpCode.TOKEN_REQUIRED, "登录状态错误，请重新登录");
            mErrorCodeMap.put(Config.HttpCode.TOKEN_INVALID, "登录状态错误，请重新登录");
            mErrorCodeMap.put(Config.HttpCode.TOKEN_EXPIRED, "登录状态错误，请重新登录");
            mErrorCodeMap.put(Config.HttpCode.VERSION_INVALID, "版本号错误");
            mErrorCodeMap.put(Config.HttpCode.ILLEGAL_PARAMETER, "参数错误");
            mErrorCodeMap.put(Config.HttpCode.ENTITY_NO_SUCH, "没有该实体");
            mErrorCodeMap.put(Config.HttpCode.QUANTITY_INVALID, "数量不正确");
            mErrorCodeMap.put(Config.HttpCode.REQUEST_ENTITY_BLANK, "请求实体为空");
            mErrorCodeMap.put(Config.HttpCode.CUSTOMER_LOCKED, "账户被封锁");
            mErrorCodeMap.put(Config.HttpCode.UNKNOWN_ERROR, "未知的错误");
            // METHOD_ARGUMENT_NOT_VALID shares REQUEST_ENTITY_BLANK's value, and the message put last wins.
            mErrorCodeMap.put(Config.HttpCode.METHOD_ARGUMENT_NOT_VALID, "方法内容不合法");
        }
    }

    /**
     * Returns null for any code not put in init, so callers need their own fallback text.
     */
    public String getErrorMsg(int errorCode){
        return mErrorCodeMap.get(errorCode);
    }
    /**
     * Keeps the application context in the static field, so no Activity passed in is held; the
     * queue is created right away.
     */
    private HttpManager(Context context) {
        mAppContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }


    /**
     * Returns null, after logging, when init has not run.
     */
    public static HttpManager get() {
    	if(mInstance == null){
    		LogUtil.i("HttpManager.init should run in the app's onCreate!");
    	}
        return mInstance;
    }

    /**
     * Created lazily with Volley.newRequestQueue; the constructor already calls this, so later
     * calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mAppContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Cancels every queued or running request whose tag equals the given object; reads the field
     * directly, which the constructor has set.
     */
    public void cancelRequest(Object tag) {
        mRequestQueue.cancelAll(tag);
    }
}
