// Stand-in for the chart library's MarkerView (old 2.x API): a view that inflates its layout into itself; not the real library.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		// Not measured or laid out afterwards, as the library does.
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	public abstract void refreshContent(Entry e, int dataSetIndex);

	public abstract int getXOffset();

	public abstract int getYOffset();
}
