// Stand-in for the chart library's LineChart (old 2.x API): keeps the data, draws plain lines; not the real library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.FillFormatter;

import java.util.List;

public class LineChart extends View {

	private LineData mData;
	private Legend mLegend = new Legend();
	private XAxis mXAxis = new XAxis();
	private YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
	/**
	 * The no-data text starts empty here; the library has its own default message.
	 */
	private String mDescription, mNoDataText = "";
	private int mDescriptionColor, mBorderColor, mGridBackgroundColor;
	private boolean mDrawBorders, mDrawGridBackground, mHighlightEnabled, mTouchEnabled,
			mDragEnabled, mScaleXEnabled, mScaleYEnabled, mPinchZoom, mDoubleTapToZoom;
	private MarkerView mMarkerView;
	private FillFormatter mFillFormatter;
	private OnChartGestureListener mGestureListener;
	// visible x range (0: all x values) and the x index it is centred on (NaN: from the first)
	private float mVisibleRange;
	private float mCenterX = Float.NaN;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setData(LineData data) {
		mData = data;
		invalidate();
	}

	public LineData getData() {
		return mData;
	}

	public void clear() {
		mData = null;
		invalidate();
	}

	public Legend getLegend() {
		return mLegend;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	/**
	 * Largest entry value, 0 without data; the library returns the axis maximum, spacing included.
	 */
	public float getYChartMax() {
		float max = 0;
		boolean any = false;
		if (mData != null && mData.getDataSets() != null) {
			for (LineDataSet set : mData.getDataSets()) {
				for (Entry e : set.getYVals()) {
					if (!any || e.getVal() > max) {
						max = e.getVal();
					}
					any = true;
				}
			}
		}
		return max;
	}

	private int xValCount() {
		return mData == null ? 0 : mData.getXValCount();
	}

	private float visibleRange() {
		return mVisibleRange > 0 ? mVisibleRange : Math.max(1, xValCount() - 1);
	}

	private float lowestVisibleX() {
		if (Float.isNaN(mCenterX)) {
			return 0;
		}
		float r = visibleRange();
		return Math.max(0, Math.min(mCenterX - r / 2, xValCount() - 1 - r));
	}

	public int getHighestVisibleXIndex() {
		return Math.min(xValCount() - 1, (int) (lowestVisibleX() + visibleRange()));
	}

	/**
	 * yVal and axis are ignored; the library centres on yVal too.
	 */
	public void centerViewTo(int xIndex, float yVal, YAxis.AxisDependency axis) {
		mCenterX = xIndex;
		invalidate();
	}

	/**
	 * minXRange is ignored; the library also caps zooming in with it.
	 */
	public void setVisibleXRange(float minXRange, float maxXRange) {
		mVisibleRange = maxXRange;
		invalidate();
	}

	public void fitScreen() {
		mVisibleRange = 0;
		mCenterX = Float.NaN;
		invalidate();
	}

	/**
	 * Only redraws; the library animates the lines over the duration.
	 */
	public void animateX(int durationMillis) {
		invalidate();
	}

	public void setHardwareAccelerationEnabled(boolean enabled) {
		setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), density = getResources().getDisplayMetrics().density;
		if (mData == null) {
			mPaint.setColor(Color.GRAY);
			mPaint.setTextSize(14 * density);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mNoDataText, w / 2, h / 2, mPaint);
			return;
		}
		float max = getYChartMax();
		if (max <= 0) {
			max = 1;
		}
		float low = lowestVisibleX(), xScale = w / visibleRange();
		mPaint.setStyle(Paint.Style.STROKE);
		for (LineDataSet set : mData.getDataSets()) {
			mPaint.setStrokeWidth(set.getLineWidth() * density);
			List<Entry> vals = set.getYVals();
			for (int i = 1; i < vals.size(); i++) {
				Entry a = vals.get(i - 1), b = vals.get(i);
				mPaint.setColor(set.getColor(i - 1));
				canvas.drawLine((a.getXIndex() - low) * xScale, h - a.getVal() / max * h,
						(b.getXIndex() - low) * xScale, h - b.getVal() / max * h, mPaint);
			}
		}
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setDescriptionColor(int color) {
		mDescriptionColor = color;
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
	}

	public void setDrawBorders(boolean enabled) {
		mDrawBorders = enabled;
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setGridBackgroundColor(int color) {
		mGridBackgroundColor = color;
	}

	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
	}

	/**
	 * Stored only; the library handles touch, drag, zoom and highlight, this view none.
	 */
	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		mScaleXEnabled = enabled;
		mScaleYEnabled = enabled;
	}

	public void setScaleXEnabled(boolean enabled) {
		mScaleXEnabled = enabled;
	}

	public void setScaleYEnabled(boolean enabled) {
		mScaleYEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public void setDoubleTapToZoomEnabled(boolean enabled) {
		mDoubleTapToZoom = enabled;
	}

	public void setMarkerView(MarkerView v) {
		mMarkerView = v;
	}

	public void setFillFormatter(FillFormatter f) {
		mFillFormatter = f;
	}

	public void setOnChartGestureListener(OnChartGestureListener l) {
		mGestureListener = l;
	}
}
