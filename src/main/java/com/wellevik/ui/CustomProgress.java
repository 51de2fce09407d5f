/*
 * Draws a gauge: an outer ring and a track, both 260° arcs starting at 140°, a value arc
 * proportional to the current value over the maximum, a needle from a central hub, and the value
 * and description texts. Ring, value arc and texts are coloured by whether the current value has
 * reached the warning or danger threshold. setAimValue animates the shown value toward a target
 * using a Timer that steps it every 50 ms on a background thread. Each step posts to a Handler,
 * which calls invalidate.
 */
package com.wellevik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.wellevik.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CustomProgress extends View {
	
	final String TAG = "CustomProgress";
	/**
	 * Canvas angles run clockwise from 3 o'clock, so a 260° sweep from 140° ends at 40°. This
	 * leaves a 100° gap centred at the bottom.
	 */
	final float ANGLE_START = 140;
	final float ANGLE_SWEEP = 260;
	int mWidth;
	int mHeight;
	
	/**
	 * mNowValue is the value being drawn and mAimValue the animation target. Both are written by
	 * the timer thread and read during drawing.
	 */
	float mNowValue = 0;
	float mAimValue = 0;
	// 各个值
	float mMaxValue = 100;
	float mWarningValue;
	float mDangerValue;
	// 绘图系数
	float insetFactor = 1.5f;
	/**
	 * The hub circle's radius is this many needle stroke widths: 2 × 2.2dp = 4.4dp.
	 */
	float hubRadiusFactor = 2;
	
	String mDesc = "";
		
	Timer timer = new Timer();
	DecimalFormat df = new DecimalFormat("0.00");
	boolean mIsAniming;
	
	int mNormalColor = Color.WHITE;
	int mWarningColor = Color.WHITE;
	int mDangerColor = Color.WHITE;
	
	
	public CustomProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint = getPaint(Color.WHITE, AppUtil.dip2px(getContext(), 1.5f),
				Paint.Style.STROKE);
		mTrackPaint = getPaint(Color.WHITE, AppUtil.dip2px(getContext(), 11),
				Paint.Style.STROKE);
		mValuePaint = getPaint(Color.WHITE, AppUtil.dip2px(getContext(), 11),
				Paint.Style.STROKE);
		mNeedlePaint = getPaint(Color.WHITE, AppUtil.dip2px(getContext(), 2.2f),
				Paint.Style.STROKE);
		
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(getResources().getColor(R.color.m_accent));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		
	}
	
	private Paint getPaint(int color, float strokeWidth, Paint.Style style) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(color);
		p.setStrokeWidth(strokeWidth);
		p.setStyle(style);
		return p;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mWidth = getWidth();
		mHeight = getHeight();
		// Nothing is drawn until the view has a size, so no oval is built from zero bounds.
		if (mWidth == 0 || mHeight == 0) {
			return;
		}
		drawRing(canvas);
		drawTrack(canvas);
		drawValueArc(canvas);
		drawNeedle(canvas);
		drawTexts(canvas);
		Path p = new Path();
		p.moveTo(100, 100);
		p.lineTo(mWidth - 100, 100);
		p.lineTo(mWidth - 100, mHeight - 100);
		p.lineTo(100, mHeight - 100);
		p.close();
		Paint pa = new Paint();
		pa.setAlpha(100);
		pa.setAntiAlias(true);
		pa.setStyle(Paint.Style.FILL);  
        int c1 =Color.parseColor("#01E4AD");
        Shader mShader = new LinearGradient(mWidth/2,0,mWidth/2,mHeight*0.6f,new int[] { c1, 0 },null, Shader.TileMode.CLAMP); 
        pa.setShader(mShader);
	}

	Paint mRingPaint;
	/**
	 * Insetting by half the stroke width keeps the whole 1.5dp ring stroke inside the view.
	 */
	private void drawRing(Canvas canvas) {
		mRingPaint.setColor(getStatusColor());
		mRingPaint.setAlpha(160);
		float strokeW = mRingPaint.getStrokeWidth();
		RectF oval = new RectF();
		oval.left = strokeW / 2;
		oval.top = strokeW / 2;
		oval.right = mWidth - strokeW / 2;
		oval.bottom = mHeight - strokeW / 2;
		canvas.drawArc(oval, ANGLE_START, ANGLE_SWEEP, false, mRingPaint);
	}

	Paint mTrackPaint;
	private void drawTrack(Canvas canvas) {
		mTrackPaint.setAlpha(160);
		mTrackPaint.setShadowLayer(5, 10, 10, Color.BLACK);
		float strokeW = mTrackPaint.getStrokeWidth();
		RectF oval = new RectF();
		oval.left = insetFactor * strokeW;
		oval.top = insetFactor * strokeW;
		oval.right = mWidth - insetFactor * strokeW;
		oval.bottom = mHeight - insetFactor * strokeW;
		canvas.drawArc(oval, ANGLE_START, ANGLE_SWEEP, false, mTrackPaint);
	}

	Paint mValuePaint;
	private void drawValueArc(Canvas canvas) {
		mValuePaint.setColor(getStatusColor());
		mValuePaint.setAlpha(255);
		float strokeW = mValuePaint.getStrokeWidth();
		RectF oval = new RectF();
		oval.left = insetFactor * strokeW;
		oval.top = insetFactor * strokeW;
		oval.right = mWidth - insetFactor * strokeW;
		oval.bottom = mHeight - insetFactor * strokeW;
		// Same oval as drawTrack, so the value arc lies exactly over the track.
		canvas.drawArc(oval, ANGLE_START, getAngle(), false, mValuePaint);
	}

	Paint mNeedlePaint;
	private void drawNeedle(Canvas canvas) {
		mNeedlePaint.setAlpha(255);
		float strokeW = mNeedlePaint.getStrokeWidth();
		RectF oval = new RectF();
		oval.left = mWidth / 2 - hubRadiusFactor * strokeW;
		oval.top = mHeight / 2 - hubRadiusFactor * strokeW;
		oval.right = mWidth / 2 + hubRadiusFactor * strokeW;
		oval.bottom = mHeight / 2 + hubRadiusFactor * strokeW;
		canvas.drawArc(oval, 0, 360, false, mNeedlePaint);
		// 画出指针
		float centralX = mWidth / 2;
		float centralY = mHeight / 2;
		float R1 = hubRadiusFactor * strokeW;
		// R2 equals half the width minus one value-arc stroke width. That is exactly the value
		// arc's outer edge, so the needle tip reaches the rim of the coloured arc.
		float R2 = (float) (mWidth / 2 - mValuePaint.getStrokeWidth() * (insetFactor - 0.5));
		float x1 = (float) (R1 * Math.cos(getPIAngle()));
		float y1 = (float) (R1 * Math.sin(getPIAngle()));
		float x2 = (float) (R2 * Math.cos(getPIAngle()));
		float y2 = (float) (R2 * Math.sin(getPIAngle()));
		x1 = centralX + x1;
		// Screen y grows downward, so y is subtracted. Combined with the negated angle from
		// getPIAngle, this lands on the same clockwise canvas angle the arcs use.
		y1 = centralY - y1;
		x2 = centralX + x2;
		y2 = centralY - y2;
		canvas.drawLine(x1, y1, x2, y2, mNeedlePaint);

	}

	Paint mTextPaint;
	private void drawTexts(Canvas canvas) {
		mTextPaint.setColor(getStatusColor());
		// Text scales with width: on a 700px-wide view the value is drawn at 100px and the
		// description at about 54px.
		mTextPaint.setStrokeWidth(mWidth / 76);
		mTextPaint.setTextSize(mWidth / 7);
		canvas.drawText(df.format(mNowValue),
				mWidth / 2, mHeight * 0.76f, mTextPaint);
		mTextPaint.setStrokeWidth(mWidth / 88);
		mTextPaint.setTextSize(mWidth / 13);
		canvas.drawText(String.valueOf(mDesc),
				mWidth / 2, mHeight * 0.85f, mTextPaint);
	}

	// 返回0～MAXANGLE系列值
	private float getAngle() {
		// The value is clamped to [0, max] before conversion. With max 100, a value of 150 fills
		// the whole 260°, while -3 draws nothing.
		float value = mNowValue;
		if (mNowValue > mMaxValue) {
			value = mMaxValue;
		}
		if (mNowValue <= 0) {
			value = 0;
		}
		float ratio = value / mMaxValue;
		return ANGLE_SWEEP * ratio;
	}

	private float getPIAngle() {
		// Degrees to radians, negated for the y flip in drawNeedle; 65 becomes -(205/360)·2π ≈ -3.58.
		return (float) (2 * Math.PI * (-(ANGLE_START + getAngle()) / 360));
	}

	/**
	 * Danger is checked after warning, so it wins when both thresholds are met, and a value equal
	 * to a threshold counts as reaching it. With both thresholds at their default of 0, any
	 * non-negative value takes the danger colour.
	 */
	private int getStatusColor() {
		int color = mNormalColor;
		if (mNowValue >= mWarningValue) {
			color = mWarningColor;
		}
		if (mNowValue >= mDangerValue) {
			color = mDangerColor;
		}
		return color;
	}

	/**
	 * Expects at least three elements: max, warning and danger. A danger threshold below the
	 * warning threshold is raised to it, so danger never starts earlier. Unlike the colour setter,
	 * this does not redraw.
	 */
	public void setStatusValue(float value[]) {
		mMaxValue = value[0];
		mWarningValue = value[1];
		mDangerValue = value[2];
		if (mDangerValue < mWarningValue) {
			mDangerValue = mWarningValue;
		}
	}

	public void setStatusColor(int normalColor, int warningColor, int dangerColor) {
		mNormalColor = normalColor;
		mWarningColor = warningColor;
		mDangerColor = dangerColor;
		invalidate();
	}

	/**
	 * Each call schedules a new task on the shared timer, first after 100 ms and then every 50 ms.
	 */
	public void setAimValue(float value) {
		mAimValue = value;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				LogUtil.e("===========mMaxValue="+mMaxValue);
				LogUtil.e("&&&&&&&&&&&mNowValue="+mNowValue);
				LogUtil.e("###########mAimValue="+mAimValue);
				float d;
				// The step is normally max/50, so a full sweep takes 50 ticks, about 2.5 s. When
				// max is exactly 3, the step is 3/0.05 = 60, so any gap up to 60 closes on the
				// first tick.
				if (mMaxValue==3) {
					d = mMaxValue / 0.05f;
				} else {
					d = mMaxValue / 50f;
				}
											
				// An aim equal to the current value takes the else branch, which snaps it to the
				// aim and stops on the first tick. The overshoot is always clamped to the aim
				// before the task cancels itself.
				if (mAimValue > mNowValue) {
					mNowValue += d;
					if (mNowValue >= mAimValue) {
						mNowValue = mAimValue;
						cancel();
						mIsAniming = false;
					}
				} else {
					d = -d;
					mNowValue += d;
					if (mNowValue <= mAimValue) {
						mNowValue = mAimValue;
						cancel();
						mIsAniming = false;
					}
				}
				mHandler.sendEmptyMessage(1);
			}
		}, 100, 50);
		mIsAniming = true;
	}

	public float getNowValue() {
		return mNowValue;
	}

	/**
	 * The Handler is created with the view and bound to that thread's looper, so invalidate runs
	 * there instead of on the timer thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	/**
	 * Stores the text shown under the value and triggers a redraw.
	 */
	public void setDesc(String desc) {
		mDesc = desc;
		invalidate();
	}
}
