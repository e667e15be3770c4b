/*
 * Draws a custom seek bar over an inflated layout: a rounded bar sized by the progress set in
 * code, a second bar over it sized by the thumb position, and a thumb bitmap drawn at mLeft.
 * Touches move the thumb, show the pressed bitmap while held, and report to
 * OnSeekBarChangeListener. The thumb is kept in pixels in mLeft and exposed as a 0 to 100
 * percentage of mWidth, which is known only after the first layout.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.ScreenToolkit;
import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

public class MySeekBar extends RelativeLayout {

	private Context mContext;
	private Bitmap mBitmap;
	private Bitmap mBitmapNormal;
	private Bitmap mBitmapPress;
	private View view;
	private int mHight;
	private float mProgressTopOffset;
	private float mProgressLeftOffset;
	private float mProgressHeight;
	private int mThumbOffset;
	private int mLeft;
	private int mWidth;
	private int mProgress;
	private float mThumbSimalWidth;
	private float mThumbWidth;
	private boolean hasLayoutOnce;

	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mContext = context;
		mBitmapNormal = BitmapFactory.decodeResource(mContext
				.getApplicationContext().getResources(),
				R.drawable.process_thumb_pic);
		mBitmapPress = BitmapFactory.decodeResource(mContext
				.getApplicationContext().getResources(),
				R.drawable.process_thumb_pic_f);
		mBitmap = mBitmapNormal;

		LayoutInflater.from(context).inflate(R.layout.ctl_seekbar_control,
				this, true);
		this.view = findViewById(R.id.imageView);
		this.mHight = mBitmapNormal.getHeight();
		mProgressTopOffset = (float) ScreenToolkit.dipToPixel(mContext, 18);
		mProgressLeftOffset = (float) ScreenToolkit.dipToPixel(mContext, 17);
		mProgressHeight = (float) ScreenToolkit.dipToPixel(mContext, 14);

		mThumbSimalWidth = (float) ScreenToolkit.dipToPixel(context, 18);
		mThumbWidth = mBitmap.getWidth();
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!this.hasLayoutOnce && getWidth() > 0) {
			hasLayoutOnce = true;
			// mWidth is how far the thumb's left edge can travel: the view width minus the thumb
			// width, e.g. 400 − 40 = 360. It is set on the first layout with a non-zero width and
			// is not recomputed on later size changes.
			mWidth = getWidth() - mBitmapNormal.getWidth();
			postInvalidate();
		}
	}

	/**
	 * Order matters: children first, then the progress bar, then the thumb-offset bar over it, and
	 * the thumb bitmap last so it sits on top.
	 */
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawProgress(canvas);
		drawThumb(canvas);
		canvas.drawBitmap(mBitmap, mLeft, 0, null);

	}

	private void drawThumb(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(-16719136);
		p.setStrokeWidth(3);

		RectF rectF = new RectF();
		float top = mProgressTopOffset;
		rectF.left = mProgressLeftOffset;
		rectF.top = top;
		// The product is integer arithmetic: with mWidth 360 and offset 50 the bar extends 180 px
		// beyond the left offset plus the minimum width mThumbSimalWidth.
		rectF.right = mProgressLeftOffset + mThumbSimalWidth + mWidth
				* getThumbOffset() / 100;
		rectF.bottom = mProgressHeight + top;

		// The corner radius is half the top offset, not half the bar height.
		canvas.drawRoundRect(rectF, top / 2, top / 2, p);
	}

	private void drawProgress(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(-16734090);
		p.setStrokeWidth(3);

		RectF rectF = new RectF();
		float top = mProgressTopOffset;
		rectF.left = mProgressLeftOffset;
		rectF.top = top;

		rectF.right = mProgressLeftOffset + mThumbSimalWidth + mWidth
				* getProgress() / 100;
		rectF.bottom = mProgressHeight + top;
		canvas.drawRoundRect(rectF, top / 2, top / 2, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {// 按下的时候
				mBitmap = mBitmapPress;
				// The thumb is centred on the touch point, clamped to 0 through mWidth.
				mLeft = (int) (event.getX() - mThumbWidth / 2);
				if (mLeft < 0)
					mLeft = 0;
				else if (mLeft > mWidth)
					mLeft = mWidth;
				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onStartTrackingTouch(this);
				}
			} else if (action == MotionEvent.ACTION_MOVE) {// 移动的时候
				// Adding this offset to mLeft comes down to setting mLeft to x minus half the
				// thumb width, the same centring used on ACTION_DOWN, before it is clamped.
				float offset = event.getX() - mThumbWidth / 2 - mLeft;
				mLeft += offset;
				if (mLeft < 0)
					mLeft = 0;
				else if (mLeft > mWidth)
					mLeft = mWidth;
				// Only moves call onProgressChanged, passing the percentage from getThumbOffset; a
				// tap without movement reports start and stop but no change.
				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onProgressChanged(this,
							getThumbOffset(), true);
				}
			} else if (action == MotionEvent.ACTION_UP) {// 抬起的时候
				mBitmap = mBitmapNormal;
				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onStopTrackingTouch(this);
				}
			}
			invalidate();
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
		}
		// Always consuming the event keeps the rest of the gesture's MOVE and UP events coming to
		// this view.
		return true;
	}

	public int getThumbOffset() {
		// Integer percentage of mLeft over mWidth, e.g. 90 of 360 gives 25. mWidth is 0 until the
		// first layout, and until then this division throws ArithmeticException.
		this.mThumbOffset = (100 * this.mLeft / this.mWidth);
		return mThumbOffset;
	}

	public void setThumbOffset(int thumbOffset) {
		this.mThumbOffset = thumbOffset;
		// Inverse of getThumbOffset: 25 with mWidth 360 sets mLeft to 90. Values outside 0 to 100
		// are not clamped here.
		this.mLeft = (this.mThumbOffset * mWidth / 100);
		invalidate();
	}

	public int getProgress() {
		return this.mProgress;
	}

	public void setProgress(int progress) {
		// Only drawProgress uses this value; no listener is called and the value is not clamped.
		this.mProgress = progress;
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	public interface OnSeekBarChangeListener {

		/** progress = mThumbOffset **/
		void onProgressChanged(MySeekBar seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(MySeekBar seekBar);

		void onStopTrackingTouch(MySeekBar seekBar);
	}
}
