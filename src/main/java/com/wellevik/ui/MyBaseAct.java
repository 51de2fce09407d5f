/*
 * Base activity that puts each subclass layout inside a frame with an overlay image and records
 * page analytics on resume and pause. Subclasses register first-run cover images with addCoverImg;
 * on each resume the first one whose first-enter flag is still set is shown. Tapping it clears
 * that flag and shows the next unseen one.
 */
package com.wellevik.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.common.ui.base.BaseAct;
import com.wellevik.R;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @category 1.添加首次进入图片；2.打开统计
 */
public abstract class MyBaseAct extends BaseAct {
	FrameLayout content_lay;
	ImageView cover_iv;
	List<CoverImg> mCoverImgList = new ArrayList<CoverImg>();
	private final String mPageName = "MyBaseAct"; // 统计页面名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base frame is loaded through super because this class overrides setContentView;
		// subclasses must call super.onCreate before their own setContentView, or content_lay is
		// still null.
		super.setContentView(R.layout.base_act);
		content_lay = (FrameLayout) findViewById(R.id.content_lay);
		cover_iv = (ImageView) findViewById(R.id.cover_iv);
		cover_iv.setVisibility(View.GONE);
		cover_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the key of the image on screen. For example, with keys A and B
				// both unseen, the first tap saves A as seen and then shows B.
				String key = (String) v.getTag();
				for (CoverImg coverImg : mCoverImgList) {
					if (coverImg.key.equals(key)) {
						PrefsManager.get().saveIsFirstEnter(coverImg.key, false);
						hideCoverImg();
					}
				}
				showCoverImg();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCoverImg();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Subclass layouts are inflated into content_lay, so the cover image stays in the base
		// layout outside them.
		content_lay.addView(mLayoutInft.inflate(layoutResID, null));
	}

	/**
	 * 添加一个首次进入显示层
	 * 
	 * @param key
	 *            首次进入的key，即第一次进入设置false的key，建议用类名
	 * @param imgId
	 *            首次进入显示图的id
	 */
	void addCoverImg(String key, int imgId) {
		mCoverImgList.add(new CoverImg(key, imgId));
	}

	/**
	 * 显示第一个尚未看过的首次进入显示层
	 */
	void showCoverImg() {
		// Only the first unseen image is shown, in registration order; if all are seen, the
		// visibility is left unchanged.
		for (CoverImg coverImg : mCoverImgList) {
			if (PrefsManager.get().getIsFirstEnter(coverImg.key)) {
				cover_iv.setImageResource(coverImg.imgId);
				cover_iv.setTag(coverImg.key);
				cover_iv.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	void hideCoverImg() {
		cover_iv.setVisibility(View.GONE);
	}

	/**
	 * @param key
	 *            首次进入的key，即第一次进入设置false的key，建议用类名
	 * @param imgId
	 *            首次进入显示图的id
	 */
	class CoverImg {
		public String key;
		public int imgId;

		public CoverImg(String key, int imgId) {
			this.key = key;
			this.imgId = imgId;
		}
	}

	@Override
	public abstract void onClick(View v);
}
