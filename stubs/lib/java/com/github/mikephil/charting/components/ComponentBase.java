// Stand-in for the chart library's ComponentBase (old 2.x API): settings shared by legend and axes; not the real library.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

	protected boolean mEnabled = true;
	protected int mTextColor;

	/**
	 * Only stored; the library hides it.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}
}
