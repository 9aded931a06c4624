/*
 * Draws a horizontal ruler of years from 1900 to the current year, and the year under the fixed
 * centre pointer is the value. Dragging and Scroller flings both add to mMove, a pixel offset
 * smaller than one tick. changeMove turns each whole tick of that offset into a one-year step.
 * countValue snaps what is left to the nearest tick when the finger lifts or the fling stops.
 * setValueInRange clamps every step to the range, stops a fling at either end, and tells the
 * listener only when the year really changes.
 */
package com.ixsania.sleep;

import java.util.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 选择出生年份的刻度尺：左右拖动刻度，中间指针对准的年份即为当前值。
 * 每格一年，每5年一道中刻度，每10年一道长刻度并标出年份。
 */
public class RulerView extends View {

	/** 数值变化的监听 */
	public interface OnValueChangeListener {
		void onValueChange(int value);
	}

	private static final int MIN_VALUE = 1900;
	private static final int DEFAULT_VALUE = 1990;

	/**
	 * Read once from Calendar in the constructor, so the upper end is the year the view was
	 * created in.
	 */
	private int mMaxValue;
	private int mValue = DEFAULT_VALUE;
	// 手指拖动中还不足一格的偏移（像素），正值表示刻度向左移（年份变大）
	private float mMove;
	private int mLastX;
	/**
	 * Last Scroller x seen by computeScroll. A fling always starts at 0, so each frame adds only
	 * the distance moved since the previous frame.
	 */
	private int mLastScrollX;

	private float mDensity;
	/**
	 * Pixel width of one year tick (10dp), used both for drawing and for turning mMove into years.
	 */
	private float mSpacing;
	private int mMinVelocity;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnValueChangeListener mListener;

	private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mSpacing = 10 * mDensity;
		mScroller = new Scroller(context);
		mMinVelocity = ViewConfiguration.get(context)
				.getScaledMinimumFlingVelocity();
		mMaxValue = Calendar.getInstance().get(Calendar.YEAR);

		mLinePaint.setColor(context.getResources().getColor(
				R.color.ruler_scale_color));
		mLinePaint.setStrokeWidth(mDensity);
		mTextPaint.setColor(context.getResources().getColor(
				R.color.ruler_text_color));
		mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mPointerPaint.setColor(context.getResources().getColor(
				R.color.ruler_precision_color));
		mPointerPaint.setStrokeWidth(3 * mDensity);
	}

	public int getValue() {
		return mValue;
	}

	public void setValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float centerX = width / 2f;
		// Ticks needed on each side to cover half the width, plus two spare so ticks sliding in at
		// the edges are drawn while mMove is nonzero. Example: width 1080px at density 3 gives
		// spacing 30, 540/30 = 18, so 20 per side.
		int half = (int) (width / 2 / mSpacing) + 2;

		for (int i = -half; i <= half; i++) {
			int year = mValue + i;
			if (year < MIN_VALUE || year > mMaxValue) {
				continue;
			}
			// Tick i sits i spacings from the centre, shifted left by mMove, so a positive offset
			// brings the next larger year towards the pointer.
			float x = centerX + i * mSpacing - mMove;
			float lineHeight;
			// Decade years get the tallest line and a centred year label just below it, multiples
			// of 5 get a medium line, and all others a short one.
			if (year % 10 == 0) {
				lineHeight = height * 0.45f;
				canvas.drawText(String.valueOf(year), x, height * 0.45f
						+ mTextPaint.getTextSize() + 4 * mDensity, mTextPaint);
			} else if (year % 5 == 0) {
				lineHeight = height * 0.32f;
			} else {
				lineHeight = height * 0.2f;
			}
			canvas.drawLine(x, 0, x, lineHeight, mLinePaint);
		}
		// 中间的指针
		canvas.drawLine(centerX, 0, centerX, height * 0.55f, mPointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastX = x;
			// 拖动刻度时不让外层滚动控件抢走手势
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left lowers x, which raises mMove and brings larger years in.
			// changeMove then uses up any whole ticks.
			mMove += mLastX - x;
			mLastX = x;
			changeMove();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second, the same units as the system minimum fling
			// velocity it is compared with.
			mVelocityTracker.computeCurrentVelocity(1000);
			float xVelocity = mVelocityTracker.getXVelocity();
			// The tracker is released at the end of each gesture, so the next touch obtains a
			// fresh one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (Math.abs(xVelocity) > mMinVelocity) {
				mLastScrollX = 0;
				// The velocity is negated so that a leftward swipe gives a rising currX, matching
				// the sign of mMove. The bounds are unlimited because setValueInRange stops the
				// scroller when a range end is reached.
				mScroller.fling(0, 0, (int) -xVelocity, 0, Integer.MIN_VALUE,
						Integer.MAX_VALUE, 0, 0);
				invalidate();
			} else {
				countValue();
			}
			return true;
		default:
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Called by the framework while drawing after an invalidate. computeScrollOffset returns
		// false once the fling has ended or been forced to finish.
		if (mScroller.computeScrollOffset()) {
			int currX = mScroller.getCurrX();
			mMove += currX - mLastScrollX;
			mLastScrollX = currX;
			// The last frame of the fling snaps to a tick. Frames before it only step whole ticks.
			if (currX == mScroller.getFinalX()) {
				countValue();
			} else {
				changeMove();
			}
		}
	}

	/** 拖动满一格就换一个年份，到两端时停住 */
	private void changeMove() {
		// The cast truncates toward zero, so the remainder keeps the sign of the drag. Example
		// with spacing 30: mMove 75 gives units 2, leaves 15 and adds two years; mMove -45 gives
		// -1 and leaves -15.
		int units = (int) (mMove / mSpacing);
		if (units != 0) {
			mMove -= units * mSpacing;
			setValueInRange(mValue + units);
		}
		// The redraw also keeps a fling going, because each draw calls computeScroll again.
		postInvalidate();
	}

	/** 手指离开或惯性停止时对准最近的刻度 */
	private void countValue() {
		mScroller.forceFinished(true);
		// Rounds to the nearest tick. Example: mMove 16 with spacing 30 is 0.53, which rounds to
		// 1, so the value moves one year on and the offset is cleared.
		int units = Math.round(mMove / mSpacing);
		mMove = 0;
		setValueInRange(mValue + units);
		postInvalidate();
	}

	private void setValueInRange(int value) {
		// At or below 1900 the value is pinned and any negative offset is dropped, so the ruler
		// can't be dragged before the first year. Any fling is stopped. The upper branch mirrors
		// this for the current year.
		if (value <= MIN_VALUE) {
			value = MIN_VALUE;
			mMove = Math.max(mMove, 0);
			mScroller.forceFinished(true);
		} else if (value >= mMaxValue) {
			value = mMaxValue;
			mMove = Math.min(mMove, 0);
			mScroller.forceFinished(true);
		}
		// The listener fires only on a real change, so repeated clamps at an end don't call it
		// again.
		if (value != mValue) {
			mValue = value;
			if (mListener != null) {
				mListener.onValueChange(mValue);
			}
		}
	}
}
