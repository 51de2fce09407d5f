/*
 * Base for list adapters: holds one data list and an inflater, answers count, item and id from
 * that list, and leaves getView to subclasses, which read rows through getItem.
 */
package com.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CBaseAdapter extends BaseAdapter {
	protected LayoutInflater mLayoutInft;
	private List<?> mDataList;

	public CBaseAdapter(Context ctx) {
		mLayoutInft = LayoutInflater.from(ctx);
	}

	// keeps the given list itself: callers change it and call notifyDataSetChanged
	public void setDataList(List<?> list) {
		mDataList = list;
	}

	@Override
	public int getCount() {
		// A list never set counts as zero rows.
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
