/*
 * Builds and runs one HTTP call for a screen: the constructor fills JSON headers and the stored
 * session token, chained setters adjust method, timeout, retries, progress dialog and error
 * toasts, and start() queues a Volley string request through HttpManager. Replies are parsed as a
 * JSON object whose "c" field is a result code and whose "m" field is the payload. Both replies
 * and failures end in dealResponse, which closes the dialog, toasts non-success codes, sends token
 * failures to the login screen and otherwise calls the registered listeners in order. Setters must
 * run before start(), since their values are read only when the request and dialog are built.
 */
package com.wellevik.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.wellevik.Config;
import com.wellevik.ui.LoginAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask {

	private Context mCtx;
	private String mUrl;
	private String mBodyStr;
	private Object mRequestTag;

	private boolean isNeedToken = true;// 需要验证身份，Session-token
	private boolean isShowError = true;// 接口响应错误时，是否自动toast信息
	private boolean isShowPd = true;
	private boolean isCancelPd = true;// 进度框是否可取消
	private int method = Request.Method.POST;// 默认是POST请求
	/**
	 * Volley's DefaultRetryPolicy with the default backoff multiplier of 1 adds the current
	 * timeout to itself on each retry, so these defaults give a 5000 ms first attempt and a 10000
	 * ms retry.
	 */
	private int timeOutMs = 5000;// 时间过期ms
	private int maxNumRetries = 1;// 过期重试次数

	private HashMap<String, String> mHeaders;
	private ProgressDialog mPd;
	private String pdMsg = "请求中...";
	private ArrayList<ResponseListener> mResponseListeners;

	public HttpTask(Context context, String url, String bodyStr) {
		this.mCtx = context;
		this.mUrl = url;
		this.mBodyStr = bodyStr;
		mResponseListeners = new ArrayList<HttpTask.ResponseListener>();
		mHeaders = new HashMap<String, String>();
		mHeaders.put("Content-Type", "application/json;charset=utf-8");
		mHeaders.put("Accept", "application/json");
		String sessionToken = PrefsManager.get().getSessionToken();
		// The Session-Token header is sent only when a non-empty token is stored at construction
		// time, and setNeedToken(false) takes it out again.
		if (!TextUtils.isEmpty(sessionToken) && isNeedToken) {
			mHeaders.put("Session-Token", sessionToken);
		}

	}

	/**
	 * Expects a body such as {"c":<code>,"m":...}; a body that is not JSON, or that lacks an int
	 * "c" or an "m" field, is reported as APP_EXCEPTION with null data instead of reaching the
	 * listeners raw.
	 */
	private Response.Listener<String> mResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String data) {
			LogUtil.i(data);
			try {
				JSONObject json = new JSONObject(data);
				int code = json.getInt("c");
				Object m = json.get("m");
				dealResponse(code, m);
			} catch (Exception e) {
				e.printStackTrace();
				dealResponse(Config.HttpCode.APP_EXCEPTION, null);
			}
		}
	};

	private Response.Listener<JSONObject> mJsonResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Re-serialises the object so that both request kinds share one parsing path.
			mResponseListener.onResponse(response.toString());
		}
	};

	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Every failure, with or without a response (a timeout, a refused connection), is
			// reported as code -1.
			if (error != null) {
				LogUtil.i(error.toString());
			}
			dealResponse(Config.HttpCode.APP_NETWORK_ERROR, null);
		}
	};

	private Request<String> getStringRequest() {
		StringRequest req = new StringRequest(method, mUrl, mResponseListener, mErrorListener) {
			@Override
			public Object getTag() {
				return mRequestTag;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				LogUtil.i(mBodyStr);
				// A null body is sent as zero bytes; text is encoded with the platform default
				// charset, which on Android is UTF-8, matching the Content-Type header.
				return mBodyStr == null ? "".getBytes() : mBodyStr.getBytes();
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return mHeaders;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(timeOutMs, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return req;
	}

	private Request<JSONObject> getJsonObjRequest() {
		// A body that is not valid JSON is logged and left null, so the request is built with no
		// JSON body rather than failing here.
		JSONObject json = null;
		try {
			if (mBodyStr != null) {
				json = new JSONObject(mBodyStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest req = new JsonObjectRequest(method, mUrl, json, mJsonResponseListener, mErrorListener) {
			@Override
			public Object getTag() {
				return mRequestTag;
			}

			@Override
			public byte[] getBody() {
				byte[] b = super.getBody();
				if (b != null) {
					LogUtil.i(new String(b));
				} else {
					LogUtil.i("null");
				}
				return b;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return mHeaders;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(timeOutMs, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		return req;
	}

	/**
	 * Runs on Volley's delivery (main) thread for replies and, when no network is available,
	 * synchronously inside start(). With an empty listener list the result is only toasted or
	 * dropped.
	 */
	private void dealResponse(int code, Object data) {
		hideProgress();
		if (code != Config.HttpCode.SUCCESSFUL) {
			showError(code);
			// 身份验证失败，跳转登录
			if (code == Config.HttpCode.TOKEN_REQUIRED || code == Config.HttpCode.TOKEN_EXPIRED || code == Config.HttpCode.TOKEN_INVALID) {
				AppUtil.startActivity(mCtx, LoginAct.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Returning here means the listeners never hear of these three codes; the login
				// screen is started as a fresh task that clears the current back stack.
				return;
			}
		}
		for (ResponseListener mResponseListener : mResponseListeners) {
			// Each listener is guarded on its own: one that throws causes an APP_EXCEPTION toast,
			// and the listeners after it still run.
			try {
				mResponseListener.onResponse(code, data);
			} catch (Exception e) {
				showError(Config.HttpCode.APP_EXCEPTION);
				e.printStackTrace();
			}
		}

	}

	private void showError(int errCode) {
		// Looks the text up by code through HttpManager; a null message falls back to the generic
		// unknown-error toast.
		showError(errCode, HttpManager.get().getErrorMsg(errCode));
	}

	private void showError(int errCode, Object errMsg) {
		if (isShowError) {
			if (errMsg != null) {
				Toast.makeText(mCtx, errMsg.toString(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mCtx, "未知错误", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showProgress() {
		if (isShowPd) {
			// A new dialog is made per call; when isShowPd is false, mPd stays null and
			// hideProgress does nothing.
			mPd = new ProgressDialog(mCtx);
			mPd.setMessage(pdMsg);
			mPd.setCancelable(isCancelPd);
			if (mPd != null) {
				mPd.show();
			}
		}
	}

	private void hideProgress() {
		if (mPd != null) {
			mPd.dismiss();
		}
	}

	/**
	 * 添加请求监听，现支持多监听。会按照加入监听的顺序来执行
	 */
	public HttpTask addResponseListener(ResponseListener responseListener) {
		mResponseListeners.add(responseListener);
		return HttpTask.this;
	}

	/**
	 * 启动http请求
	 */
	public final void start() {
		start(null);
	}

	/**
	 * 启动请求,会添加启动人tag
	 */
	public final void start(Object tag) {
		this.mRequestTag = tag;
		// A null context makes start() do nothing: no request, no dialog and no listener call.
		if (this.mCtx != null) {
			LogUtil.i("start mUrl=" + mUrl);
			if (AppUtil.isNetworkAvailable(mCtx)) {
				showProgress();
				// getTag() of the queued request returns the tag stored above, which is what
				// Volley's RequestQueue.cancelAll(tag) matches against.
				HttpManager.get().addToRequestQueue(getStringRequest());
			} else {
				dealResponse(Config.HttpCode.APP_NETWORK_NO, null);
			}
		}
	}

	public HttpTask setNeedToken(boolean isNeedToken) {
		this.isNeedToken = isNeedToken;
		// Only removes the header; calling this with true later does not add the token back.
		if (!isNeedToken) {
			mHeaders.remove("Session-Token");
		}
		return HttpTask.this;
	}

	public HttpTask setShowError(boolean isShowError) {
		this.isShowError = isShowError;
		return HttpTask.this;
	}

	public HttpTask setShowPd(boolean isShowPd) {
		this.isShowPd = isShowPd;
		return HttpTask.this;
	}

	/**
	 * 进度框是否可取消。会同时设置进度框点击back是否dismiss
	 */
	public HttpTask setCancelPd(boolean isCancelPd) {
		this.isCancelPd = isCancelPd;
		return HttpTask.this;
	}

	/**
	 * Method.GET<br>
	 * Method.POST<br>
	 * etc.
	 */
	public HttpTask setMethod(int method) {
		this.method = method;
		return HttpTask.this;
	}

	public HttpTask setTimeOutMs(int timeOutMs) {
		this.timeOutMs = timeOutMs;
		return HttpTask.this;
	}

	public HttpTask setMaxNumRetries(int maxNumRetries) {
		this.maxNumRetries = maxNumRetries;
		return HttpTask.this;
	}

	public HttpTask setPdMsg(String pdMsg) {
		this.pdMsg = pdMsg;
		return HttpTask.this;
	}

	public interface HttpBean {
		String toHttpBody();
	}

	/**
	 * 请求完毕返回监听器
	 */
	public interface ResponseListener {

		public void onResponse(int code, Object data) throws Exception;
	}
}
