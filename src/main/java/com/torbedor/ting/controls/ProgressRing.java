/*
 * Circular progress view. Attributes are read once in the constructor, setProgress stores a
 * clamped value and invalidates, and onDraw rebuilds the geometry from the current size and
 * padding on each pass. One Paint is shared by the faint full ring and the progress shape, so
 * onDraw sets colour, width, style and alpha before each use.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tiger.unfamous.R;

/**
 * 环形进度条，播放列表项的下载进度
 * 
 * <li>max: 最大进度，默认100
 * <li>fill: true时进度画成环内的扇形，false时画成沿环的弧线
 * <li>Paint_Width: 环的线宽，默认R.dimen.ctl_ringprogress_stroke_width
 * <li>Paint_Color: 颜色
 * <li>Show_Bottom: 是否画出整个环作为底色（以四分之一的不透明度）
 * <li>Inside_Interval: fill模式下扇形与环之间的间距
 * 
 * Progress runs clockwise from the top.
 */
public class ProgressRing extends View {

	private static final int DefaultPaintColor = 0xff3fae49;

	private int max;
	private int progress;
	private boolean fill;
	private float paintWidth;
	private int paintColor;
	private boolean showBottom;
	private float insideInterval;

	/**
	 * Reused across draws so onDraw allocates nothing; whatever the last draw left in them is
	 * overwritten before use.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public ProgressRing(Context context) {
		this(context, null);
	}

	public ProgressRing(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float defaultPaintWidth = getResources().getDimension(R.dimen.ctl_ringprogress_stroke_width);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressRing);
		max = a.getInt(R.styleable.ProgressRing_max, 100);
		fill = a.getBoolean(R.styleable.ProgressRing_fill, false);
		paintWidth = a.getDimension(R.styleable.ProgressRing_Paint_Width, defaultPaintWidth);
		paintColor = a.getColor(R.styleable.ProgressRing_Paint_Color, DefaultPaintColor);
		showBottom = a.getBoolean(R.styleable.ProgressRing_Show_Bottom, true);
		insideInterval = a.getDimension(R.styleable.ProgressRing_Inside_Interval, 0);
		a.recycle();

		// A max of 0 or less would divide by zero when drawing.
		if (max <= 0) {
			max = 100;
		}
	}

	/**
	 * Values outside 0..max are clamped; the ring is redrawn only when the value changes.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}
		if (this.progress != progress) {
			this.progress = progress;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float width = getWidth() - getPaddingLeft() - getPaddingRight();
		final float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Largest circle inside the padded area: a 100x80 content area gives radius 40. Padding
		// larger than the view leaves it zero or negative, and nothing is drawn.
		final float outerRadius = Math.min(width, height) / 2;
		if (outerRadius <= 0) {
			return;
		}
		final float cx = getPaddingLeft() + width / 2;
		final float cy = getPaddingTop() + height / 2;
		// The stroke is centred on the path, so the ring's path lies half a stroke inside the edge.
		final float ringRadius = outerRadius - paintWidth / 2;
		// Progress 25 of max 100 gives 90 degrees; a start of -90 puts the arc's beginning at the
		// top, and positive sweeps go clockwise.
		final float sweepAngle = 360f * progress / max;
		final int alpha = Color.alpha(paintColor);

		paint.setColor(paintColor);
		paint.setStrokeWidth(paintWidth);
		paint.setStyle(Paint.Style.STROKE);

		if (showBottom) {
			// A quarter of the colour's own alpha by integer division, so 255 becomes 63; it is
			// restored afterwards so the progress draws at full alpha.
			paint.setAlpha(alpha / 4);
			canvas.drawCircle(cx, cy, ringRadius, paint);
			paint.setAlpha(alpha);
		}

		if (fill) {
			// The wedge keeps clear of the whole stroke plus the interval: radius 40, width 4 and
			// interval 2 give 34.
			final float innerRadius = outerRadius - paintWidth - insideInterval;
			if (innerRadius > 0) {
				oval.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
				paint.setStyle(Paint.Style.FILL);
				// useCenter true joins the arc ends to the centre, filling a pie slice.
				canvas.drawArc(oval, -90, sweepAngle, true, paint);
			}
		} else {
			oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
			canvas.drawArc(oval, -90, sweepAngle, false, paint);
		}
	}
}
