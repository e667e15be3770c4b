/*
 * Builds a playback panel from a layout: a center board whose button and drag events go to an
 * IAdvancedinterfaceContract host, plus title, time and loading indicators that the host pushes
 * values into. The bottom row of merged buttons opens dialogs for a timed stop, a chapter-count
 * stop and content feedback. Each dialog writes the chosen settings through PlayerBehavior and
 * then calls updateBottomMergeBtnsView, so the two schedule buttons show the stored flags. The
 * duration given to setTotalDuration is kept so drag feedback can turn a percentage into a time.
 * Only the two-argument constructor sets operInterface; with the attribute-set constructor it
 * stays null, so the forwarding methods need the other constructor.
 */
package com.torbedor.ting.modules.playlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.RemoteResult;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.controls.ChaptersScheduledView;
import com.torbedor.ting.controls.EnumViewState;
import com.torbedor.ting.controls.FeedBackDialogView;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.controls.SimpleMergedImageButton;
import com.torbedor.ting.controls.TimedScheduledView;
import com.torbedor.ting.modules.config.ConfigurationChangedHandler;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.TingSettingActivity;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tiger.unfamous.R;

public class AdvancedPlayControl extends RelativeLayout implements AdvancedCenterBoard.IAdvancedBoardButtonsClickHandler,
		ConfigurationChangedHandler {

	/**
	 * Host that the board callbacks and the close and switch-mode buttons forward to.
	 */
	private IAdvancedinterfaceContract operInterface;
	private TextView tvAdvTitle;
	private TextView tvTotalTime;
	private TextView tvCurrentTime;
	/**
	 * Three labels on the board ring; onProgressShownInPercent recolors each one as the dragged
	 * percent passes its threshold.
	 */
	private TextView leftTime, rightTime, bottomTime;
	/**
	 * Last value given to setTotalDuration; it stays 0 until then, so drag feedback computes a
	 * time of 0.
	 */
	private long duration;
	private AdvancedCenterBoard ctlBoard;
	private Context mContext;

	/**
	 * Loader shown in place of the total time; see setLoadingVisibleOrGone.
	 */
	private View mImageViewLoading;

	private SimpleMergedImageButton btnTimeScheduled;
	private SimpleMergedImageButton btnChaptersScheduled;
	private SimpleMergedImageButton btnContentError;
	private SimpleMergedImageButton btnSwitchToNormalMode;
	private SimpleMergedImageButton btnClose;

	/**
	 * Looping fade on the current-time label, created by initAnimation at the end of initialize.
	 */
	private Animation mFlickerAnimation;

	private Animation mRotateAnimation;

	public AdvancedPlayControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public AdvancedPlayControl(Context context,
			IAdvancedinterfaceContract operInterface) {
		super(context);
		mContext = context;
		this.operInterface = operInterface;
		initialize();
	}

	/**
	 * Builds both looping animations once, so each start call reuses them. The flicker fades alpha
	 * from 0 to 1 and back over a second each way. The rotation turns about the view's center from
	 * 0 to 359 degrees per second at constant speed, so the last frame of one loop differs from
	 * the first frame of the next.
	 */
	private void initAnimation() {
		mFlickerAnimation = new AlphaAnimation(0.0f, 1.0f);
		mFlickerAnimation.setRepeatCount(Animation.INFINITE);
		mFlickerAnimation.setRepeatMode(Animation.REVERSE);
		mFlickerAnimation.setDuration(1000);

		mRotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setDuration(1000);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Inflates the layout into this view, looks up the child views and wires the listeners. Close,
	 * switch-mode and feedback put themselves back to Normal when checked, so they act as plain
	 * buttons rather than toggles. updateBottomMergeBtnsView runs only after all button fields are
	 * assigned.
	 */
	private void initialize() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.ctl_advnaced_playcontrol, this);

		findViewById(R.id.btnSetting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppModule
								.navigateToActivity(TingSettingActivity.class);
					}
				});

		tvAdvTitle = (TextView) findViewById(R.id.tvAdvTitle);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);

		leftTime = (TextView) findViewById(R.id.leftTime);

		rightTime = (TextView) findViewById(R.id.rightTime);

		bottomTime = (TextView) findViewById(R.id.bottomTime);

		ctlBoard = (AdvancedCenterBoard) findViewById(R.id.ctlBoard);

		mImageViewLoading = findViewById(R.id.imageViewLoading);

		// Registers this view for the board's button and drag callbacks, then sets the ring to 0
		// percent.
		ctlBoard.setBoardButtonsClickHandler(this);

		ctlBoard.setCircleProgress(0, false);

		btnTimeScheduled = (SimpleMergedImageButton) findViewById(R.id.btnTimeScheduled);
		btnChaptersScheduled = (SimpleMergedImageButton) findViewById(R.id.btnChaptersScheduled);
		btnContentError = (SimpleMergedImageButton) findViewById(R.id.btnContentError);
		btnSwitchToNormalMode = (SimpleMergedImageButton) findViewById(R.id.btnReportError);
		btnClose = (SimpleMergedImageButton) findViewById(R.id.btnClose);

		// Opens the feedback flow, then returns the button to Normal so it does not stay checked.
		btnContentError.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				Log.i("", "btnSeqPlay---checked");
				onClickFeekBack();
				btnContentError
						.changeViewState(EnumViewState.Normal);
			}
		});

		btnClose.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				btnClose.changeViewState(EnumViewState.Normal);
				onClose();
			}
		});

		btnSwitchToNormalMode.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				btnSwitchToNormalMode
						.changeViewState(EnumViewState.Normal);
				onSwitchToNormalMode();
			}
		});

		btnChaptersScheduled.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				onClickChaptersScheduled();
			}
		});

		// Unchecking turns off the chapter-count stop at once, without a dialog, and then resyncs
		// the buttons from PlayerBehavior.
		btnChaptersScheduled.setUnCheckedListener(new Runnable() {

			@Override
			public void run() {
				PlayerBehavior.setEnableAutoStopChaptersNum(false);

				updateBottomMergeBtnsView();

				MessageNotifyToolkit.showToast(R.string.tip_chaptersschedule_close);
			}
		});

		// Checking opens the time picker; the dialog's Yes or No handler then sets the button
		// state from PlayerBehavior.
		btnTimeScheduled.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				onClickTimedScheduled();
			}
		});

		btnTimeScheduled.setUnCheckedListener(new Runnable() {

			@Override
			public void run() {
				PlayerBehavior.setEnableTimedNumStop(false);

				updateBottomMergeBtnsView();

				MessageNotifyToolkit.showToast(R.string.tip_timedschedule_close);
			}
		});

		// Syncs the two schedule buttons with the stored settings before first display.
		updateBottomMergeBtnsView();
		initAnimation();
	}

	/**
	 * Shows a dialog with the time picker prefilled from the stored stop hour and minute. Yes
	 * stores the picked time and enables the timed stop. No changes no setting. Both call
	 * updateBottomMergeBtnsView, so after a cancel the button goes back to Normal unless the timed
	 * stop was already on.
	 */
	protected void onClickTimedScheduled() {
		SaAlertDialog dlg = new SaAlertDialog(getContext());
		final TimedScheduledView timedScheduleView = new TimedScheduledView(
				getContext());
		dlg.configText(R.string.tip_scheduled_timestop_title,
				R.string.tip_scheduled_timestop_title);
		dlg.configYesButton(R.string.tip_dlg_set, new Runnable() {
			@Override
			public void run() {
				int hour = timedScheduleView.getHour();
				int minute = timedScheduleView.getMinute();

				PlayerBehavior.setTimedAutoStopTime(hour, minute);
				PlayerBehavior.setEnableTimedNumStop(true);

				updateBottomMergeBtnsView();

				MessageNotifyToolkit.showToast(R.string.tip_timedschedule_open);
			}
		});

		dlg.configNoButton(R.string.tip_dlg_cancel, new Runnable() {

			@Override
			public void run() {
				updateBottomMergeBtnsView();
			}
		});

		int hour = PlayerBehavior.getTimedAutoStopTimeHour();
		int minute = PlayerBehavior.getTimedAutoStopTimeMinute();

		timedScheduleView.setTime(hour, minute);
		dlg.alterCustomView(timedScheduleView);
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Feedback is only for online books; a local play bag gets a toast and no dialog. With no
	 * media bag at all, the dialog still opens, but the Yes handler sends nothing when
	 * getCurrentPlayBag() returns null.
	 */
	protected void onClickFeekBack() {
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag()) {
			ShelfItemData playBag = srv.getCurrentPlayBag();
			if (!playBag.isFromOnline()) {
				MessageNotifyToolkit.showToast(R.string.tip_mediabehavior_nothingtolocal);
				return;
			}
		}

		Context context = AppModule.getContext();

		SaAlertDialog dlg = new SaAlertDialog(context);
		final FeedBackDialogView feedBackDialogView = new FeedBackDialogView(context);
		dlg.configText("内容纠错", "");
		dlg.alterCustomView(feedBackDialogView);

		// Check run for the Yes button: an empty entry shows a toast and returns false, any other
		// text returns true.
		dlg.predictYes = new SaAlertDialog.Predict<Boolean>() {
			@Override
			@SuppressLint("NewApi")
			public Boolean execute() {
				String value = feedBackDialogView.getValue();
				if (value.isEmpty()) {
					MessageNotifyToolkit.showToast("内容不能为空。");
					return false;
				} else {
					return true;
				}
			}
		};

		dlg.configYesButton(R.string.tip_dlg_ok, new Runnable() {
			@Override
			public void run() {
				String value = feedBackDialogView.getValue();
				TingPlayerService srv = AppModule.getPlayerService();
				ShelfItemData playBag = srv.getCurrentPlayBag();
				if (playBag == null) {
					return;
				}

				// The chapter sent is the bag's last play index, as a decimal string: 12 becomes
				// "12".
				int chapterIndex = playBag.getLastPlayIndex();

				// POST

				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("mid", playBag.getBookId()));
				params.add(new BasicNameValuePair("chapter", "" + chapterIndex));

				if (value == "-1") {
					return;
				} else {
					if (value == "1" || value == "2" || value == "3" || value == "4") {
						params.add(new BasicNameValuePair("reason", value));
					} else {
						params.add(new BasicNameValuePair("reason", "5"));
						params.add(new BasicNameValuePair("extra", value));
					}

					// The outcome arrives only in this callback, which shows a success or failure
					// toast; nothing is retried.
					HttpConnProxy.postString(
                            OnlineConfiguration.EndPoints.getFeedbackUrl(),
							params, new Action<RemoteResult<String>>() {

								@Override
								public void execute(
										RemoteResult<String> request) {
									if (!request.hasError()) {
										MessageNotifyToolkit.showToast("提交成功。");
									} else {
										MessageNotifyToolkit.showToast("发送失败。");
									}
								}
							});
				}
			}
		});

		// Cancel only resyncs the schedule buttons; the feedback button already went back to
		// Normal in its listener.
		dlg.configNoButton(R.string.tip_dlg_cancel, new Runnable() {

			@Override
			public void run() {
				updateBottomMergeBtnsView();
			}
		});

		dlg.show();
	}

	/**
	 * Prefills the chapter picker with the stored count. Yes always stores the picked count but
	 * enables the stop only when it is positive. Picking 0 stores 0 and turns the stop off, so the
	 * resync leaves the button unchecked.
	 */
	protected void onClickChaptersScheduled() {
		SaAlertDialog dlg = new SaAlertDialog(getContext());
		final ChaptersScheduledView chaptersSheduledView = new ChaptersScheduledView(
				getContext());

		int oldValue = PlayerBehavior.getAutoStopChaptersNum();
		chaptersSheduledView.setCheckedId(oldValue);

		dlg.configText(
				AppModule.getString(R.string.tip_scheduled_chaptersstop_title),
				"");
		dlg.alterCustomView(chaptersSheduledView);
		dlg.configYesButton(R.string.tip_dlg_set, new Runnable() {
			@Override
			public void run() {
				int checkedChapters = chaptersSheduledView.getCheckedId();
				PlayerBehavior.setAutoStopChaptersNum(checkedChapters);
				if (checkedChapters > 0) {
					PlayerBehavior.setEnableAutoStopChaptersNum(true);

					MessageNotifyToolkit.showToast(R.string.tip_chaptersschedule_open);
				} else {
					PlayerBehavior.setEnableAutoStopChaptersNum(false);
				}

				updateBottomMergeBtnsView();
			}
		});

		dlg.configNoButton(R.string.tip_dlg_cancel, new Runnable() {

			@Override
			public void run() {
				updateBottomMergeBtnsView();
			}
		});

		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Flips auto-play of the next chapter; the resync after it reads only the two schedule flags.
	 */
	protected void onSwitchSeqPlayBehavior() {
		PlayerBehavior.setIsAutoPlayNextChapter(!PlayerBehavior
				.isAutoPlayNextChapter());

		updateBottomMergeBtnsView();
	}

	/**
	 * Sets each schedule button to Checked or Normal from its PlayerBehavior flag. Every handler
	 * in this class that can change those flags calls this afterwards, as do the cancel handlers
	 * and onConfigurationChanged.
	 */
	private void updateBottomMergeBtnsView() {
		boolean hasEnableAutoStopChaptersNum = PlayerBehavior
				.hasEnableAutoStopChaptersNum();
		boolean hasEnableTimedNumStop = PlayerBehavior.hasEnableTimedNumStop();

		if (hasEnableAutoStopChaptersNum) {
			btnChaptersScheduled.changeViewState(EnumViewState.Checked);
		} else {
			btnChaptersScheduled.changeViewState(EnumViewState.Normal);
		}

		if (hasEnableTimedNumStop) {
			btnTimeScheduled.changeViewState(EnumViewState.Checked);
		} else {
			btnTimeScheduled.changeViewState(EnumViewState.Normal);
		}
	}

	/**
	 * Board mapping: center is play or pause, left and right are backward and forward, and top and
	 * bottom are previous and next.
	 */
	@Override
	public void onBoardPlayOrPause() {
		operInterface.onAdvPlayOrPause();
	}

	@Override
	public void onBoardLeft() {
		operInterface.onAdvPlayBackward();
	}

	@Override
	public void onBoardRight() {
		operInterface.onAdvPlayForward();
	}

	@Override
	public void onBoardTop() {
		operInterface.onAdvPlayPrevious();
	}

	@Override
	public void onBoardBottom() {
		operInterface.onAdvPlayNext();
	}

	public void setTitle(String title) {
		tvAdvTitle.setText(title);
	}

	/**
	 * Skipped while the ring thumb is being dragged, so playback updates don't move the thumb
	 * under the finger.
	 */
	public void setCurrentPercent(int percent) {
		if (!ctlBoard.isDragingThumb()) {
			ctlBoard.setCircleProgress(percent, false);
		}
	}

	public void setCurrentPosition(long position) {
		String text = TimeToolkit.timeToMediaString(position);
		tvCurrentTime.setText(text);
	}

	public void setTotalDuration(long duration) {
		this.duration = duration;

		String text = TimeToolkit.timeToMediaString(duration);
		tvTotalTime.setText(text);
	}

	/**
	 * Drag feedback from the board. The labels change to the fill color at fixed points: right at
	 * 25, bottom at 50 and left at 75 percent. Below those points they use the plain board text
	 * color.
	 */
	@Override
	public void onProgressShownInPercent(float percent) {
		if (percent >= 75)
			leftTime.setTextColor(AppModule
					.getColor(R.color.layout_adv_progress_fill));
		else
			leftTime.setTextColor(AppModule
					.getColor(R.color.text_adv_board_text));

		if (percent >= 50)
			bottomTime.setTextColor(AppModule
					.getColor(R.color.layout_adv_progress_fill));
		else
			bottomTime.setTextColor(AppModule
					.getColor(R.color.text_adv_board_text));

		if (percent >= 25)
			rightTime.setTextColor(AppModule
					.getColor(R.color.layout_adv_progress_fill));
		else
			rightTime.setTextColor(AppModule
					.getColor(R.color.text_adv_board_text));

		// The product is computed in float. With duration 200000 and percent 37.5, 200000 * 37.5 =
		// 7500000, and dividing by 100 gives 75000, which is then formatted by timeToMediaString.
		long currentDuration = (long) (duration * percent / 100);
		String text = TimeToolkit.timeToMediaString(currentDuration);
		tvCurrentTime.setText(text);
	}

	/**
	 * Passes the board's percent to the host unchanged; this view does no seeking itself.
	 */
	@Override
	public void onAdvProgressChanged(float percent) {
		operInterface.onAdvSetPosition(percent);
	}

	public void switchToPlayBtn() {
		ctlBoard.switchToPlayBtn();
	}

	public void switchToPauseBtn() {
		ctlBoard.switchToPauseBtn();
	}

	@Override
	public void onTimeSchedule() {
		operInterface.onAdvTimeSchedule();
	}

	@Override
	public void onChaptersSchedule() {
		operInterface.onAdvChaptersSchedule();
	}

	@Override
	public void onSeqPlay() {
		operInterface.onAdvSeqPlay();
	}

	@Override
	public void onSwitchToNormalMode() {
		operInterface.onAdvNormalMode();
	}

	@Override
	public void onClose() {
		operInterface.onAdvClose();
	}

	public void setCircleSecondaryProgress(int percent) {
		ctlBoard.setCircleSecondaryProgress(percent);
	}

	/**
	 * Posts the resync with runOnUiThread, so the notice can arrive on any thread; this requires
	 * the view's context to be an Activity.
	 */
	@Override
	public void onConfigurationChanged() {
		((Activity) getContext()).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateBottomMergeBtnsView();
			}
		});
	}

	public void setViewVisibleOrGone(View view, int visibility) {
		view.setVisibility(visibility);
	}

	/**
	 * GONE stops and hides the loader and shows the total time again. Any other value, INVISIBLE
	 * included, shows the spinning loader in place of the total time.
	 */
	public void setLoadingVisibleOrGone(int visibility) {
		

		if (visibility == View.GONE) {
			
			// Clears the infinite rotation before hiding the view, so the loop stops with it.
			mImageViewLoading.clearAnimation();
			
			setViewVisibleOrGone(mImageViewLoading, View.GONE);
			setViewVisibleOrGone(tvTotalTime, View.VISIBLE);

		} else {
			setViewVisibleOrGone(mImageViewLoading, View.VISIBLE);
			startRotateAnimation();
			setViewVisibleOrGone(tvTotalTime, View.GONE);

		}
	}

	/**
	 * Loops until clearFlickerAnimation; the label text can still be updated while it flickers.
	 */
	public void startFlickerAnimation() {
		tvCurrentTime.startAnimation(mFlickerAnimation);
	}

	public void clearFlickerAnimation() {
		tvCurrentTime.clearAnimation();
	}
	
	public void startRotateAnimation() {
		mImageViewLoading.startAnimation(mRotateAnimation);
	}

	public void setCurrentPercentText(int id) {
		tvCurrentTime.setText(id);
	}
}
