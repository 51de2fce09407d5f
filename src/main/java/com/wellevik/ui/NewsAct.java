/*
 * Shows a paged, searchable list of news items kept in the shared AppData.newsList, so the items
 * survive leaving and reopening this screen. getNews builds a GET request from the search box
 * text, a page offset and LIMIT. Its response listener then replaces or appends items, copies each
 * item's saved read flag, and redraws through MsgAdapter. Pull-to-refresh, the search key, the
 * search icon, the footer and a first load on an empty list all go through getNews, and
 * mIsRefreshing allows only one request at a time. Tapping an item marks it read, saves it and
 * opens WebAct.
 */
package com.wellevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.common.ui.adapter.CBaseAdapter;
import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.News;
import com.wellevik.core.HttpTask;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;

public class NewsAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener{
	private final String mPageName = "NewsAct";

	EditText mSearchEt;
	// 消息列表滑动div
	SwipeRefreshLayout mSwipeLayout;
	// 消息列表
	ListView mListView;
	// 消息列表适配器
	MsgAdapter mAdapter;
	// 消息列表底部提示控件
	TextView mListFooterTv;
	// 获取数据时忽略控件
	boolean mIsRefreshing;

	/**
	 * Page size sent as limit, and also the divisor that turns the current list size into the next
	 * page offset.
	 */
	public static final int LIMIT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_act);

		((TextView) findViewById(R.id.header_title_tv)).setText("资讯");
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.news_swipe);

		mSwipeLayout.setOnRefreshListener(this);

		mSearchEt = (EditText) findViewById(R.id.news_search_et);
		// Restores the last keyword, so the box matches the list that AppData still holds.
		mSearchEt.setText(AppData.newsKeyWords);

		mListView = (ListView) findViewById(R.id.news_list);
		mAdapter = new MsgAdapter(mCtx);
		// The adapter gets the shared list itself, so later changes to AppData.newsList only need
		// notifyDataSetChanged to show.
		mAdapter.setDataList(AppData.newsList);
		mListView.setAdapter(mAdapter);
		// 为消息列表添加点击加载更多
		View footer = mLayoutInft.inflate(R.layout.common_list_footer, null);
		mListFooterTv = (TextView) footer.findViewById(R.id.common_list_footer_tv);
		mListFooterTv.setText("点击加载更多数据");
		mListView.addFooterView(footer);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the shared list directly. The read flag is set and saved
				// before WebAct opens, so onResume later redraws the title in the read colour.
				News n = AppData.newsList.get(position);
				Bundle bundle = new Bundle();
				bundle.putString(WebAct.EXTRA_WEB_URI, n.url);
				bundle.putString(WebAct.EXTRA_WEB_TITLE, n.nm);
				n.read = 1;
				n.save(mCtx);
				AppUtil.startActivity(mCtx, WebAct.class, bundle);
			}
		});
		// 加载消息
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(AppData.newsList.size() == 0){
					getNews(0);
				}
			}
		}, 200);
		AppUtil.setStatusPadding(mCtx, R.id.header_lay);

		mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO) {
					// Clearing here empties the screen at once; getNews(0) clears the list again
					// when its reply succeeds.
					AppData.newsList.clear();
					mAdapter.notifyDataSetChanged();
					getNews(0);
					AppUtil.hideImm(mCtx);
				}
				// Returns true for every action, so the editor event is consumed even when no
				// search starts.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Redraws so items opened in WebAct show their read colour on return.
		mAdapter.notifyDataSetChanged();
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.common_list_footer_tv :
			// 加载更多
			getNews(1);
			break;
		case R.id.news_search_iv:
			AppData.newsList.clear();
			mAdapter.notifyDataSetChanged();
			getNews(0);
			AppUtil.hideImm(mCtx);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取资讯
	 * @param type 0刷新，1加载更多
	 */
	private void getNews(final int type) {
		// A call made while a request is running is dropped, not queued.
		if(!mIsRefreshing){
			mSwipeLayout.setRefreshing(true);
			mListFooterTv.setText("正在加载更多数据...");
			mIsRefreshing = true;

			// The keyword is stored before encoding; if UTF-8 encoding throws, the raw text is
			// sent unchanged.
			AppData.newsKeyWords = mSearchEt.getText().toString();
			String urlExtra = AppData.newsKeyWords;
			try {
				urlExtra = URLEncoder.encode(urlExtra, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The offset counts pages, not items. Type 0 always asks for 0; otherwise it is
			// ceil(size / LIMIT), so 20 items give 2 and 25 items give 3.
			HttpTask task = new HttpTask(mCtx, Config.Urls.news
					+ "?offset=" + (type == 0 ? 0 : (int) Math.ceil(AppData.newsList.size() / (float) LIMIT))
					+ "&limit=" + LIMIT 
					+ "&search=" + urlExtra,
					null);

			task.setMethod(Request.Method.GET);
			task.setShowPd(false);
			task.addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int code, Object data) throws Exception {
					// Reset in finally, so a body that fails to parse does not leave the list busy.
					try {
						if(code == Config.HttpCode.SUCCESSFUL){
							if(type == 0) {
								// The list is replaced only on a successful reply, so a failed
								// refresh keeps the old items.
								AppData.newsList.clear();
							}
							JSONArray array = new JSONArray(data.toString());
							int len = array.length();
							if(len > 0){
								for(int i=0; i<len; i++){
									News n = AppData.gson.fromJson(array.getString(i), News.class);
									AppData.newsList.add(n);
								}
								// Walks the whole list, not just the new items, and copies the
								// locally saved read flag onto each item whose url has a stored
								// match.
								for(News n : AppData.newsList){
									News savedNews = News.findByUrl(mCtx, n.url);
									if(savedNews != null) {
										n.read = savedNews.read;
									}
								}
								mListFooterTv.setText("点击加载更多数据");
							} else {
								// An empty page means the end was reached; the footer says so but
								// can still be clicked.
								mListFooterTv.setText("没有更多的数据");
							}
						}
					} finally {
						mIsRefreshing = false;
						mSwipeLayout.setRefreshing(false);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			task.start();
		}
	}

	@Override
	public void onRefresh() {
		// The swipe gesture has already shown the spinner, so it is hidden again while a load is
		// running.
		if(mIsRefreshing){
			mSwipeLayout.setRefreshing(false);
		} else {
			getNews(0);
		}
	}

	/**
	 * 消息列表适配器 
	 */
	class MsgAdapter extends CBaseAdapter {
		public MsgAdapter(Context c) {
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row and its VH holder when convertView is given, so the title lookup runs
			// only once per inflated row.
			VH vh = null;
			if (convertView == null) {
				vh = new VH();
				convertView = mLayoutInft.inflate(R.layout.news_item, null);
				vh.titleTv = (TextView) convertView.findViewById(R.id.msg_item_title_tv);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}
			News bean = (News) getItem(position);
			vh.titleTv.setText(bean.nm);
			// A read value of 1 picks the read colour; any other value picks the unread one.
			if(bean.read == 1) {
				vh.titleTv.setTextColor(getResources().getColor(R.color.m_news_n));
			} else {
				vh.titleTv.setTextColor(getResources().getColor(R.color.m_news_h));
			}
			return convertView;
		}
		class VH {
			TextView titleTv;
		}
	}
}
