/*
 * A ListView that pins a section header over its top edge when the sort type equals
 * ThreadLocalBase.FILE_SORT_NAME. After the rows are drawn, dispatchDraw takes the header height
 * from the first visible row whose FileItem has mType -1. It sets the header text to the item that
 * the adapter's getPreviousLabel returns for the top row, then paints a privately inflated label
 * view onto the canvas. When that label row is partly scrolled into the header's space, the header
 * is shifted up so the row pushes it off. Taps whose y is inside the header height reach the
 * ListenerLabelCall, but only after setListenerLabelCall has installed the gesture detector.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.ting.base.log.LogRoot;

import tiger.unfamous.R;

/***
 * 子控件
 * **/

public class LocalListView extends ListView 
{
	private LayoutInflater mInflater = null;

	/**
	 * Called from onSingleTapUp when a tap lands in the header strip.
	 */
	private ListenerLabelCall mListenerLabelCall;

	/**
	 * Created only by setListenerLabelCall, so no gesture handling exists before that call.
	 */
	private GestureDetectorF mGestureDetectorF;

	/**
	 * Compared with FILE_SORT_NAME by both drawing and tap handling; it stays 0 until setSortType
	 * is called.
	 */
	private int mSortType;

	private FileItem mFileItem;

	private AdapterLocalFile mAdapterLocalFile;

	/**
	 * First visible label row found by the last draw; it keeps its old value if a later draw finds
	 * none.
	 */
	private View mTempView;
	
	private View mLabelView;

	private int mTextLeft;

	private int mTextTop;

	private int mTextRight;

	private int mTextButtom;

	/**
	 * Zero or negative; it moves the header up as the next label row arrives.
	 */
	private int mTextOffsetY;

	private TextView mTextView;


	private int mTmp;

	private boolean mIsMove = false;

	private boolean isMeasure = false;



	/**
	 * Stays -1 until a label row has been drawn, so no tap y can be below it and header taps are
	 * ignored until then.
	 */
	private int mLabelHeight = -1;



	public LocalListView(Context context) {
		super(context);
		init(context);
	}

	public LocalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public LocalListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The label is never added as a child; dispatchDraw measures, lays out and draws it by
		// hand.
		mLabelView = mInflater.inflate(R.layout.file_browser_label_layout, null);
		mTextView = (TextView) mLabelView.findViewById(R.id.file_list_label_text);
		mLabelView.setTag(mLabelView);
	}

	public int getLabelHeight() {
		return mLabelHeight;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		// Rows are drawn first so the header paints over them.
		super.dispatchDraw(canvas);

		if (mSortType != ThreadLocalBase.FILE_SORT_NAME) {
			return;
		}
		if (getChildCount() <= 0) {
			return;
		}
		try {
			int count = getChildCount();
			// Stops at the first label row; its measured height becomes the header height.
			for (int i = 0; i < count; i++) {
				View vChild = getChildAt(i);
				mFileItem = (FileItem) vChild.getTag();
				if (mFileItem.mType == -1) {
					mTempView = vChild;
					mLabelHeight = vChild.getMeasuredHeight();
					break;
				}
			}
			mAdapterLocalFile = (AdapterLocalFile) getAdapter();

			View v0 = getChildAt(0);
			mFileItem = (FileItem) v0.getTag();

			// The adapter picks which label the top visible row belongs to.
			mFileItem = mAdapterLocalFile.getPreviousLabel(mFileItem);

			mTextLeft = getLeft() + getLeftPaddingOffset();
			mTextTop = getTop() + getTopPaddingOffset();
			
			mTextRight = getRight() - getRightPaddingOffset();
			mTextButtom = mTextTop + mLabelHeight;

			mTextOffsetY = 0;

			mTmp = mTempView.getTop();

			// With a header height of 40 and the label row's top at 25, the offset is -15, so the
			// header slides up to meet it; at top 0 or 40 and above there is no shift.
			if (mTmp > 0 && mTmp < mLabelHeight) {
				mTextOffsetY = mTmp - mLabelHeight;
			}

			if (mFileItem != null) {
				mTextView.setText(mFileItem.mName);
			}

			mLabelView.measure(mTextRight - mTextLeft, mLabelHeight);
			mLabelView.layout(mTextLeft, mTextTop, mTextRight, mTextButtom);
			// Save and restore keep the translation from affecting later drawing.
			canvas.save();
			canvas.translate(0, mTextOffsetY);
			mLabelView.draw(canvas);
			canvas.restore();
		} catch (Exception e) {
			LogRoot.error("tr", e);
		}
	}

	public void setListenerLabelCall(ListenerLabelCall listLabelCall) {
		this.mListenerLabelCall = listLabelCall;
		mGestureDetectorF = new GestureDetectorF(
				new GestureDetectorListenerF());
		// Replaces any earlier touch listener; returning the detector's result keeps ListView's
		// own handling for events the detector leaves unhandled.
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetectorF.onTouchEvent(event);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	class GestureDetectorF extends GestureDetector {

		public GestureDetectorF(GestureDetector.OnGestureListener listener) {
			super(listener);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}
	}

	class GestureDetectorListenerF extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean is = false;
			Adapter adapter = getAdapter();
			if (e.getY() < mLabelHeight && mListenerLabelCall != null
					&& adapter != null && adapter.getCount() > 0
					&& mSortType == ThreadLocalBase.FILE_SORT_NAME) {
				is = true;
				mListenerLabelCall.onLabelCallBack();
			} else {
				is = super.onSingleTapUp(e);
			}
			return is;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	/**
	 * Does not redraw; the new type takes effect at the next draw or tap.
	 */
	public void setSortType(int sortType) {
		this.mSortType = sortType;
	}

}
