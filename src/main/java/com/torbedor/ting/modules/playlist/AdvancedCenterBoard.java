/*
 * Inflates a circular play-control board with five image buttons and draws a clockwise progress
 * ring, a secondary ring and a draggable thumb over them. Each touch is classified by its distance
 * from the board centre and its angle: points beyond 0.8 of the ring radius start a thumb drag,
 * points inside half the play-button size hit the centre button, and the rest fall into one of
 * four 90-degree sectors. A thumb drag installs touchEventsHandler, so every later event goes to
 * dispatchToThumb until ACTION_UP clears it. Progress changes and button clicks are reported
 * through IAdvancedBoardButtonsClickHandler.
 */
package com.torbedor.ting.modules.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ScreenToolkit;
import com.torbedor.ting.base.log.LogRoot;

import java.util.HashMap;
import java.util.Map;

import tiger.unfamous.R;

public class AdvancedCenterBoard extends RelativeLayout {
	/**
	 * Always assigned together in setCircleProgress; lastPercent is also what a drag commits on
	 * release and what the wrap-around check in dispatchToThumb compares against.
	 */
	private float circlePercent,lastPercent;
	/**
	 * Sector whose button currently shows its pressed image, or null when none does.
	 */
	private EnumButtonIds currentTouchedViewId;
	// while touchEventsHandler is not null, it receives every MotionEvent
	private Action<MotionEvent> touchEventsHandler,thumbTouchEventsHandler;
	private Resources res;
	/**
	 * boardAreaSize holds half of its dimension, so it is a radius, while boardAreaLargeSize is
	 * the full outer width; paddingBorder is the gap between the two radii.
	 */
	private int progressRingRadius,boardAreaLargeSize,
			boardAreaSize,playBtnSize,progressFill,sedoncaryProgressFill,progressRingSize,paddingBorder;
	/**
	 * lastThumbX and lastThumbY are the top-left corner of the thumb bitmap, not its centre.
	 */
	private int centerX, centerY,lastThumbX,lastThumbY;
	/**
	 * currentThumbBitmap is thumbBitmapF while a drag is in progress and thumbBitmap otherwise.
	 */
	private Bitmap thumbBitmap,thumbBitmapF,currentThumbBitmap;
	/**
	 * Destination rectangle for drawing the thumb; it is assigned only in setCircleProgress.
	 */
	private Rect thumbRect;
	private Paint circleStrokePaint,circleStartPointPaint,thumbImagePaint,circleSecondaryStrokePaint;
	private Rect thumbImageRect;
	private ImageView btnPlayOrPause, btnPlayLeft, btnPlayBottom, btnPlayRight,
			btnPlayTop;
	private int thumbRadius;
	/**
	 * Sweep angles in degrees, measured clockwise from twelve o'clock, for the primary and
	 * secondary arcs.
	 */
	private double circleAngle,circleSecondaryAngle;

	/**
	 * One handler per sector; initialize registers every key, and setCurrentTouchedViewId and both
	 * touch methods rely on that because they call get without a null check.
	 */
	private Map<EnumButtonIds, TouchHandler> managedTouchViews = new HashMap<EnumButtonIds, TouchHandler>();

	private IAdvancedBoardButtonsClickHandler advancedBoardButtonsClickHandler;

	/**
	 * Receiver of board events: onProgressShownInPercent fires on every progress update, while
	 * onAdvProgressChanged fires only when a drag is released.
	 */
	interface IAdvancedBoardButtonsClickHandler {
		void onBoardPlayOrPause();

		void onBoardLeft();

		void onBoardRight();

		void onBoardTop();

		void onBoardBottom();

		void onAdvProgressChanged(float lastPercent);

		void onClose();

		void onSwitchToNormalMode();

		void onTimeSchedule();

		void onChaptersSchedule();

		void onSeqPlay();
		
		void onProgressShownInPercent(float percent);
	}

	/**
	 * Pairs a button image with its normal and pressed drawables and its click action.
	 */
	class TouchHandler {
		private ImageView view;
		public EnumButtonIds btnId;
		public int normalResId;
		public int pressedResId;
		public Runnable onClicked;

		public TouchHandler(ImageView view, EnumButtonIds btnId,
				int normalResId, int pressedResId, Runnable onClicked) {
			super();
			this.view = view;
			this.btnId = btnId;
			this.normalResId = normalResId;
			this.pressedResId = pressedResId;
			this.onClicked = onClicked;
		}

		/**
		 * Only DOWN and UP change state; MOVE and CANCEL are ignored. The click runs on UP in
		 * whichever sector the finger is released, so pressing Left and releasing over Top runs
		 * Top's action, and the following setCurrentTouchedViewId(null) then restores Left's
		 * normal image.
		 */
		public void onTouch(MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.view.setImageResource(pressedResId);
				setCurrentTouchedViewId(btnId);
				break;
			case MotionEvent.ACTION_UP:
				this.view.setImageResource(normalResId);
				onClicked.run();
				setCurrentTouchedViewId(null);
				break;
			}

		}

		public void releaseTouchState() {
			this.view.setImageResource(normalResId);
		}
	}

	/**
	 * Restores the previously pressed button's normal image only when a different id, including
	 * null, replaces it.
	 */
	public void setCurrentTouchedViewId(EnumButtonIds btnId) {
		if (currentTouchedViewId != btnId && currentTouchedViewId != null)
			managedTouchViews.get(currentTouchedViewId).releaseTouchState();
		currentTouchedViewId = btnId;
	}

	public AdvancedCenterBoard(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
		initializeTouchEventHandlersOnElement();
	}

	private void initializeTouchEventHandlersOnElement() {
		// Kept as a field so that both touch methods can route a whole drag to dispatchToThumb
		// simply by assigning it to touchEventsHandler.
		thumbTouchEventsHandler = new Action<MotionEvent>() {

			@Override
			public void execute(MotionEvent e) {
				dispatchToThumb(e);
			}
		};
	}

	enum EnumButtonIds {
		Left, Top, Right, Bottom, Center
	}

	private void initialize() {
		LayoutInflater
				.from(getContext())
				.inflate(
						R.layout.ctl_playcontrolboard,
						this);

		btnPlayOrPause = (ImageView) this.findViewById(R.id.btnPlayOrPause);
		btnPlayLeft = (ImageView) this.findViewById(R.id.btnPlayLeft);
		btnPlayBottom = (ImageView) this.findViewById(R.id.btnPlayBottom);
		btnPlayTop = (ImageView) this.findViewById(R.id.btnPlayTop);
		btnPlayRight = (ImageView) this.findViewById(R.id.btnPlayRight);

		res = getContext().getResources();

		// Worked example: an outer size of 300 px and a board area of 240 px give boardAreaSize
		// 120 and paddingBorder 150 - 120 = 30.
		this.boardAreaLargeSize = res
				.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardarea_size_outter);
		this.boardAreaSize = res
				.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardarea_size) / 2;
		paddingBorder = boardAreaLargeSize/2-boardAreaSize;
		// The ring is drawn 14 dp smaller than its dimension resource; progressRingRadius is the
		// circle that the thumb centre travels on.
		progressRingSize = res
				.getDimensionPixelSize(R.dimen.layout_playlist_advancedcontrol_boardprogress_size)-ScreenToolkit.dipToPixel(res, 14);
		progressRingRadius = progressRingSize / 2;
		playBtnSize = res
				.getDimensionPixelSize(R.dimen.ctl_playboard_playareasize);
		// The centre is half the outer size from the view's origin; every touch angle and distance
		// is measured from this point.
		centerX =  boardAreaLargeSize / 2;
		centerY =  boardAreaLargeSize / 2;
		
		thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.process_thumb_pic);
		thumbBitmapF = BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.process_thumb_pic_f);
		
		thumbImageRect = new Rect(0, 0, thumbBitmap.getWidth(),
				thumbBitmap.getHeight());
		// The thumb is treated as a square whose side is twice this radius, taken from the bitmap
		// width only.
		thumbRadius = thumbBitmap.getWidth() / 2;
		currentThumbBitmap = thumbBitmap;

		// The click runnables call the handler without a null check, so
		// setBoardButtonsClickHandler must be called before any button can be released.
		registerButtonStyleView(btnPlayOrPause, EnumButtonIds.Center,
				R.drawable.walkman_deep_blue_suspend, R.drawable.walkman_deep_blue_suspend_f,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardPlayOrPause();
					}
				});
		registerButtonStyleView(btnPlayLeft, EnumButtonIds.Left,
				R.drawable.front_collect_depression, R.drawable.walkman_deep_blue,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardLeft();
					}
				});
		registerButtonStyleView(btnPlayRight, EnumButtonIds.Right,
				R.drawable.next_collect_depression, R.drawable.next_collect_normal,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardRight();
					}
				});
		registerButtonStyleView(btnPlayTop, EnumButtonIds.Top,
				R.drawable.speed_normal, R.drawable.speed_normal_f, new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardTop();
					}
				});
		registerButtonStyleView(btnPlayBottom, EnumButtonIds.Bottom,
				R.drawable.draw_back_normal, R.drawable.draw_back_normal_active,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardBottom();
					}
				});
		
		progressFill = res.getColor(R.color.layout_adv_progress_fill);
		thumbImagePaint = new Paint();
		thumbImagePaint.setAntiAlias(true);
		circleStrokePaint = new Paint();
		circleStrokePaint.setColor(progressFill);
		circleStrokePaint.setAntiAlias(true);
		circleStrokePaint.setStyle(Paint.Style.STROKE);
		// Both rings share this stroke width and the same rectangle, so the secondary arc lies
		// exactly under the primary one.
		int strokeWidth = ScreenToolkit.dipToPixel(getContext(), 12);
		circleStrokePaint.setStrokeWidth(strokeWidth);
		
		
		sedoncaryProgressFill = res.getColor(R.color.layout_tabcursor_bg);
		circleSecondaryStrokePaint = new Paint();
		circleSecondaryStrokePaint.setColor(sedoncaryProgressFill);
		circleSecondaryStrokePaint.setAntiAlias(true);
		circleSecondaryStrokePaint.setStyle(Paint.Style.STROKE);
		circleSecondaryStrokePaint.setStrokeWidth(strokeWidth);
		
		circleStartPointPaint = new Paint();
		circleStartPointPaint.setColor(progressFill);
		circleStartPointPaint.setAntiAlias(true);
		circleStartPointPaint.setStyle(Paint.Style.FILL);
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * The touch is converted to a progress percent before the action is examined, so both DOWN and
	 * MOVE follow the finger.
	 */
	private void dispatchToThumb(MotionEvent event) {
		int touchedX = (int) event.getX();
		int touchedY = (int) event.getY();
		int angle = computeAngle(touchedX, touchedY);
		int percent = mapAngleFromTouchToPercent(angle);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			setCircleProgress(percent, false);
			currentThumbBitmap = thumbBitmapF;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			LogRoot.debug("tr", "---->"+lastPercent+","+percent);
			// Skips a move whose percent jumps across the twelve o'clock seam, for example from 95
			// to 3, so dragging past the start point cannot snap the thumb from full to empty or
			// back; the thumb then stays at its last accepted value.
			if (!((lastPercent<30f && percent>70) ||
					(lastPercent)>70f && percent<30)) {
				setCircleProgress(percent, false);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Ends the drag so the next gesture is classified afresh.
			touchEventsHandler = null;
			currentThumbBitmap = thumbBitmap;
			// Commits the last accepted percent rather than the release position, and only here is
			// the player told through onAdvProgressChanged.
			setCircleProgress(lastPercent, true);
			break;
		}
		}
	}

	/**
	 * Rotates the touch angle, whose zero is three o'clock and which grows clockwise on screen, so
	 * that zero sits just past twelve o'clock: 0 (right) becomes 90, 90 (below) becomes 180, 270
	 * (straight up) becomes 360, and 300 becomes 30.
	 */
	private int mapAngleFromTouchToPercentAngle(int angle) {
		if (angle >= 0 && angle <= 270) {
			return angle + 90;
		} else {
			return angle - 270;
		}
	}

	private int mapAngleFromTouchToPercent(int angle) {
		angle = mapAngleFromTouchToPercentAngle(angle);
		// Truncates to an integer: a touch angle of 269 gives 99, straight up (270) gives 100, and
		// 271 gives 0.
		return (int) (angle / 360f * 100);
	}

	/**
	 * Returns whole degrees from 0 to 359 with y pointing down, so 90 is below the centre and 270
	 * is above it.
	 */
	private int computeAngle(int x, int y) {
		// Math.atan(y / x)
		int topDistance = y - centerY;
		int leftDistance = x - centerX;
		int angle;

		// Float division by zero yields an infinity, so a point straight below gives 90 and one
		// straight above gives -90, later 270; the exact centre gives NaN, which casts to 0.
		angle = (int) (Math.atan(topDistance * 1.0f / leftDistance) * 180.0 / Math.PI);

		// atan covers only -90 to 90, so points left of centre are moved to the opposite half: dx
		// -10 and dy -10 give 45 + 180 = 225.
		if (leftDistance < 0) {
			angle += 180;
		}
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	public void setCircleSecondaryProgress(float percent){
		// 50 percent gives a 180-degree sweep; unlike setCircleProgress, this method neither moves
		// the thumb nor notifies the handler.
		circleSecondaryAngle = percent / 100.0 * 360.0;
		postInvalidate();
	}
	
	/**
	 * Stores the percent, derives the arc sweep, places the thumb on the ring and notifies the
	 * handler; a changeToPlayer value of true also reports a committed seek.
	 */
	public void setCircleProgress(float percent, boolean changeToPlayer) {
		lastPercent = percent;
		circlePercent = percent;
		circleAngle = circlePercent / 100f * 360f;
		double radians = Math.PI * circleAngle/180.0;
		// radians are compared against degree bounds, so the first branch covers the whole circle

		if (radians >= 0 && radians <= 90.0) { 
			// In effect the thumb centre lands at (centerX + sin·R, centerY − cos·R); 25 percent
			// gives 90 degrees, about 1.571 radians, which puts the thumb right of centre at ring
			// distance R.
			lastThumbX = (int) (centerX + Math.sin(radians)
					* progressRingRadius - thumbRadius);
			lastThumbY = (int) (centerY - Math.cos(radians)
					* progressRingRadius)
					- thumbRadius;

		} else if (radians > 90.0 && radians <= 180.0) {
			radians -= 90.0;

			lastThumbX = (int) (Math.cos(radians) * progressRingRadius) + centerX
					- thumbRadius;
			lastThumbY = (int) (Math.sin(radians) * progressRingRadius) + centerY
					- thumbRadius;

		} else if (radians > 180.0 && radians <= 270.0) {
			radians -= 180.0;

			lastThumbX = (int) (centerX - Math.sin(radians)
					* progressRingRadius)
					- thumbRadius;
			lastThumbY = (int) (Math.cos(radians) * progressRingRadius) + centerY
					- thumbRadius;

		} else if (radians > 270.0 && radians <= 360.0) {
			radians -= 270.0;

			lastThumbX = (int) (centerX - Math.cos(radians)
					* progressRingRadius)
					- thumbRadius;
			lastThumbY = (int) (centerY - Math.sin(radians)
					* progressRingRadius)
					- thumbRadius;

		}
		// Shifts the thumb up by half its radius from the computed point on the circle.
		lastThumbY = (int) (lastThumbY - thumbRadius*0.5f);
		thumbRect = new Rect(lastThumbX, lastThumbY, lastThumbX + thumbRadius
				* 2, lastThumbY + thumbRadius * 2);

		postInvalidate();
		if (this.advancedBoardButtonsClickHandler != null) {
			this.advancedBoardButtonsClickHandler.onProgressShownInPercent(circlePercent);
			if (changeToPlayer)
				this.advancedBoardButtonsClickHandler
					.onAdvProgressChanged(circlePercent);
		}
	}

	/**
	 * Returns true for every event so the board keeps receiving the whole gesture. During a drag,
	 * every event goes to the installed handler. Otherwise the thumb test runs first, so any point
	 * beyond 0.8 of the ring radius starts a drag whatever its angle, and the buttons respond only
	 * inside that radius.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchEventsHandler != null) {
			touchEventsHandler.execute(event);
		} else {
			int touchedX = (int) event.getX();
			int touchedY = (int) event.getY();
			int angle = computeAngle(touchedX, touchedY);
			
			if (isHitThumb(touchedX, touchedY, angle)) {
				// Releases any pressed button before the drag begins.
				setCurrentTouchedViewId(null);
				touchEventsHandler = thumbTouchEventsHandler;
				dispatchToThumb(event);
			} else {
				// The centre test comes before the sectors, so the play button takes priority over
				// the sectors around it.
				if (isCenterArea(touchedX, touchedY)) {
					managedTouchViews.get(EnumButtonIds.Center).onTouch(event);
					LogRoot.info("tr","adv board...center touched");
				} else if (isLeftArea(angle)
						) {
					managedTouchViews.get(EnumButtonIds.Left).onTouch(event);
					LogRoot.info("tr","adv board...left touched");
				} else if (isBottomArea(angle)
						) {
					managedTouchViews.get(EnumButtonIds.Bottom).onTouch(event);
					LogRoot.info("tr","adv board...bottom touched");
				} else if (isRightArea(angle)
						) {
					managedTouchViews.get(EnumButtonIds.Right).onTouch(event);
					LogRoot.info("tr","adv board...right touched");
				} else if (isTopArea(angle)
						) {
					managedTouchViews.get(EnumButtonIds.Top).onTouch(event);
					LogRoot.info("tr","adv board...top touched");
				} else {
	              if(event.getAction() == MotionEvent.ACTION_UP) {
	            	//reset the pressed button state when action is up
						setCurrentTouchedViewId(null);
					
	        		}
	          
				}
			}

		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = true;
		if (touchEventsHandler != null) {
			touchEventsHandler.execute(event);
		} else {
			int touchedX = (int) event.getX();
			int touchedY = (int) event.getY();
			int angle = computeAngle(touchedX, touchedY);
			if (isHitThumb(touchedX, touchedY, angle)) {
				touchEventsHandler = thumbTouchEventsHandler;
				dispatchToThumb(event);
			} else {
				if (isCenterArea(touchedX, touchedY)) {
					managedTouchViews.get(EnumButtonIds.Center).onTouch(event);
					LogRoot.info("tr", "adv board...center touched");
				} else if (isLeftArea(angle)) {
					managedTouchViews.get(EnumButtonIds.Left).onTouch(event);
					LogRoot.info("tr", "adv board...left touched");
				} else if (isBottomArea(angle)) {
					managedTouchViews.get(EnumButtonIds.Bottom).onTouch(event);
					LogRoot.info("tr", "adv board...bottom touched");
				} else if (isRightArea(angle)) {
					managedTouchViews.get(EnumButtonIds.Right).onTouch(event);
					LogRoot.info("tr", "adv board...right touched");
				} else if (isTopArea(angle)) {
					managedTouchViews.get(EnumButtonIds.Top).onTouch(event);
					LogRoot.info("tr", "adv board...top touched");
				} else {
					if(event.getAction() == MotionEvent.ACTION_UP) {
					  //reset the pressed button state when action is up
					    setCurrentTouchedViewId(null);

					}
					return super.onInterceptTouchEvent(event);
				}
			}
			// After a button handler runs, the return value comes from the layout's own
			// onTouchEvent.
			result = super.onTouchEvent(event);

		}
		return result;
	}

	public void setBoardButtonsClickHandler(
			IAdvancedBoardButtonsClickHandler advancedBoardButtonsClickHandler) {
		this.advancedBoardButtonsClickHandler = advancedBoardButtonsClickHandler;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Calling super first draws the children, so the rings and the thumb appear over the
		// buttons.
		super.dispatchDraw(canvas);
		int offset = 0; 
		// boardAreaSize is a radius, so doubling it gives the inner board width.
		int width = boardAreaSize*2;
        if(width>progressRingSize){
        	// Centres the ring horizontally within that width: with a width of 240 and a ring of
        	// 200 the offset is 20, and with paddingBorder 30 the arc spans 50 to 250, centred on
        	// centerX 150.
        	offset = (int) ((width-progressRingSize)/2*1f);
        }
		// The top edge uses 0.9 of paddingBorder, so the ring sits slightly above a vertically
		// centred position.
		RectF rect = new RectF(paddingBorder+offset, (int)(paddingBorder*0.9f), progressRingSize+offset+paddingBorder,
				progressRingSize + (int)(paddingBorder*0.9f));
		// Both arcs start at -90 degrees (twelve o'clock) and sweep clockwise; the secondary arc
		// is drawn first so the primary one covers it.
		canvas.drawArc(rect, -90, (float)circleSecondaryAngle, false, circleSecondaryStrokePaint);
		canvas.drawArc(rect, -90, (float) circleAngle, false, circleStrokePaint);
		// Draws a filled dot in the progress colour at the top of the ring, marking where both
		// sweeps begin.
		canvas.drawCircle(centerX, ScreenToolkit.dipToPixel(getContext(), 0) + (int)(paddingBorder*0.9f)- 1, ScreenToolkit.dipToPixel(res, 12) / 2,
				circleStartPointPaint);
		canvas.drawBitmap(this.currentThumbBitmap, thumbImageRect, thumbRect,
				thumbImagePaint);
	}

	/**
	 * Only the distance from the centre decides a hit: any point farther than 0.8 of the ring
	 * radius counts, including points outside the ring.
	 */
	private boolean isHitThumb(int x, int y, int angle) {
		int len = (int) (Math.sqrt(Math.pow(Math.abs(x - centerX), 2)
				+ Math.pow(Math.abs(y - centerY), 2)));
		return len > progressRingRadius * 0.8f;
	}

	/**
	 * The point must lie strictly inside half the play-button size.
	 */
	private boolean isCenterArea(int x, int y) {
		int len = (int) (Math.sqrt(Math.pow(Math.abs(x - centerX), 2)
				+ Math.pow(Math.abs(y - centerY), 2)));
		return len < playBtnSize / 2;
	}

	/**
	 * Sectors follow the computeAngle convention: left covers 136 to 225, bottom 46 to 135, right
	 * 0 to 45 and 316 to 359, and top 226 to 315, so together they cover every angle it returns.
	 */
	private boolean isLeftArea(int angle) {
		return angle > 135 && angle <= 225;
	}

	private boolean isBottomArea(int angle) {
		return angle > 45 && angle <= 135;
	}

	/**
	 * Right wraps around zero, which is why it is the only sector tested with an or.
	 */
	private boolean isRightArea(int angle) {
		return angle <= 45 || angle > 315;
	}

	private boolean isTopArea(int angle) {
		return angle > 225 && angle <= 315;
	}

	/**
	 * HashMap.put replaces any handler already registered for the sector, which is how the centre
	 * button's images are swapped.
	 */
	private void registerButtonStyleView(ImageView view, EnumButtonIds btnId,
			int normalResId, int pressedResId, Runnable onClicked) {
		TouchHandler touchHandler = new TouchHandler(view, btnId, normalResId,
				pressedResId, onClicked);
		managedTouchViews.put(btnId, touchHandler);
	}

	/**
	 * True from a thumb-hit DOWN until that drag's ACTION_UP.
	 */
	public boolean isDragingThumb() {
		return touchEventsHandler != null;
	}

	/**
	 * Shows the begin image and re-registers the centre so that its pressed and released states
	 * use the begin pair.
	 */
	public void switchToPauseBtn() {
		btnPlayOrPause.setImageResource(R.drawable.walkman_deep_blue_begin);
		registerButtonStyleView(btnPlayOrPause, EnumButtonIds.Center,
				R.drawable.walkman_deep_blue_begin, R.drawable.walkman_deep_blue_begin_f,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardPlayOrPause();
					}
				});
	}

	/**
	 * Restores the suspend pair that initialize registers at construction.
	 */
	public void switchToPlayBtn() {
		btnPlayOrPause.setImageResource(R.drawable.walkman_deep_blue_suspend);
		registerButtonStyleView(btnPlayOrPause, EnumButtonIds.Center,
				R.drawable.walkman_deep_blue_suspend, R.drawable.walkman_deep_blue_suspend_f,
				new Runnable() {
					@Override
					public void run() {
						advancedBoardButtonsClickHandler.onBoardPlayOrPause();
					}
				});
	}
}
