package com.wellevik.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding one Volley RequestQueue, plus a static table mapping error codes to user
 * messages.
 */
public class HttpManager {
    private RequestQueue mRequestQueue;

    private static HttpManager mInstance;

    private static Context mAppContext;
    public static Map<Integer,String> mErrorCodeMap = new HashMap<Integer,String>();

    /**
     * Only the first call creates the instance and fills the table; later calls change nothing.
     */
    public static void  init(Context context){
        if (mInstance == null){
            mInstance = new HttpManager(context);
            //常用错误码
            mErrorCodeMap.put(-1,"网络出错");
            mErrorCodeMap.put(-2,"亲，没有网络连接哦");
            mErrorCodeMap.put(-3,"异常出错");
            mErrorCodeMap.put(10001, "用户名或密码出错");
            mErrorCodeMap.put(10002, "保留实体");
            mErrorCodeMap.put(10003, "发送短信失败");
            mErrorCodeMap.put(10004, "没有对应用户");
            mErrorCodeMap.put(10005, "用户重复了");
            mErrorCodeMap.put(10006, "手机号为空");
            mErrorCodeMap.put(10007, "手机号不正确");
            mErrorCodeMap.put(10008, "密码为空");
            mErrorCodeMap.put(10009, "密码不正确");
            mErrorCodeMap.put(10010, "验证码为空");
            mErrorCodeMap.put(10011, "验证码不正确");
            mErrorCodeMap.put(10012, "手机号已经存在");
            mErrorCodeMap.put(10013, "手机号不存在");
            mErrorCodeMap.put(10014, "手机号不存在");
            mErrorCodeMap.put(10015, "原密码错误");
            mErrorCodeMap.put(10016, "搜索限制小于50条记录");
            mErrorCodeMap.put(10018, "MAC地址错误");
            mErrorCodeMap.put(10019, "没有对应的设备");
            mErrorCodeMap.put(10021, "设备重复添加了");
            mErrorCodeMap.put(40001, "编码是必须得");
            mErrorCodeMap.put(40002, "编码过期");
            mErrorCodeMap.put(40003, "编码不正确");
            mErrorCodeMap.put(40004, "您还未登录");
            mErrorCodeMap.put(40005, "用户不合法");
            mErrorCodeMap.put(40006, "用户过期");
            mErrorCodeMap.put(40007, "状态不合法");
            mErrorCodeMap.put(40008, "登录状态错误，请重新登录");
            mErrorCodeMap.put(40009, "登录状态错误，请重新登录");
            mErrorCodeMap.put(40010, "登录状态错误，请重新登录");
            mErrorCodeMap.put(40011, "版本号错误");
            mErrorCodeMap.put(40012, "参数错误");
            mErrorCodeMap.put(40013, "没有该实体");
            mErrorCodeMap.put(40014, "数量不正确");
            mErrorCodeMap.put(65520, "请求实体为空");
            mErrorCodeMap.put(65521, "账户被封锁");
            mErrorCodeMap.put(65535, "未知的错误");
            // A repeated key keeps the value put last, so 65520 maps to this message.
            mErrorCodeMap.put(65520, "方法内容不合法");
        }
    }

    /**
     * Returns null for a code not in the table.
     */
    public String getErrorMsg(int errorCode){
        return mErrorCodeMap.get(errorCode);
    }
    private HttpManager(Context context) {
        // Uses the application context, so the queue does not hold on to an Activity.
        mAppContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }


    /**
     * Returns null, and only logs, if init has not run.
     */
    public static HttpManager get() {
    	if(mInstance == null){
    		LogUtil.i("NetworkController should init when the app Oncreate!");
    	}
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mAppContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public void cancelRequest(Object tag) {
        // Uses the field directly. The constructor sets it, so it is non-null once an instance
        // exists.
        mRequestQueue.cancelAll(tag);
    }
}
