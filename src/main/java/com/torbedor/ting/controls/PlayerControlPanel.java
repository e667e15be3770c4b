/*
 * Player control bar that shows the title, the played and total time, a seek bar with buffering
 * progress, a play/pause button, a loading spinner and a fast/high-quality toggle. Button clicks
 * are forwarded to Runnable handlers supplied by the host. Child views exist only after bindData
 * stores a ShelfItemData and runs initialize. Playback state and seeking go through
 * AppModule.getPlayerService(). The chosen quality is read from ShelfDataRepo and written back to
 * it on every switch.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import tiger.unfamous.R;

public class PlayerControlPanel extends RelativeLayout {

	/**
	 * Labels for the quality text; the padding spaces sit on the left of one label and the right
	 * of the other, and are part of the strings.
	 */
	static final private String highQualityModeLabel = "      高品质";
	static final private String fastModeLabel = "流畅版      ";

	private MySeekBar playerProgressbarThumb;
	private ToggleButton togbMediaRate;
	private TextView tvMediaName;
	private TextView tvPlayedTime;
	private TextView tvMediaRate;
	private TextView tvTotalTime;
	private SimpleMergedImageButton btnClose;
	private SimpleMergedImageButton btnAdvanced;
	private SimpleMergedImageButton btnShare;
	private SimpleMergedImageButton btnBatch;
	private View btnPlay;
	private ImageView ivPlayInside;// 播放按钮中间的小图标，用于指示状态
	private View mImageViewLoading;
	private Animation mRotateAnimation;
	private Animation mFlickerAnimation;
	/**
	 * Starts false and becomes true on the first quality switch. While false, a toggle-driven
	 * switch skips reloadMediaEndpoint, so checking the toggle while restoring the saved quality
	 * does not reload the media.
	 */
	private boolean isCheckedFirstCodeRaised;

	private Runnable onClickBatch;
	private Runnable onClickShare;
	private Runnable onClickPlayOrPause;
	private Runnable onClickAdvance;
	private Runnable onClickClose;
	private Runnable onClickTogbMediaRate;

	/**
	 * True from onStartTrackingTouch to onStopTrackingTouch; setCurrentPosition ignores playback
	 * updates meanwhile so the drag is not overwritten.
	 */
	protected boolean isDragingThumb;
	private ShelfItemData shelfItemData;

	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		// Fades from transparent to opaque and back without end, 1000 ms per pass.
		mFlickerAnimation = new AlphaAnimation(0, 1);
		mFlickerAnimation.setRepeatCount(-1);
		mFlickerAnimation.setRepeatMode(Animation.REVERSE);
		mFlickerAnimation.setDuration(1000);

		// Spins the loading image around its own centre at a steady speed, one turn per 1000 ms,
		// repeating without end.
		mRotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setRepeatCount(-1);
		mRotateAnimation.setDuration(1000);
		mRotateAnimation.setInterpolator(new LinearInterpolator());

	}

	/**
	 * Only the animations are built here; every view field stays null until bindData runs
	 * initialize, so no setter may be called before binding.
	 */
	public PlayerControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
	}

	private void initialize() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.ctl_playercontrol, this);

		View layout1 = view.findViewById(R.id.layerPlayCtlBar1);
		View layout2 = view.findViewById(R.id.layerPlayCtlBar2);
		// One BitmapDrawable, tiled horizontally, serves as the background of both bars.
		BitmapDrawable layoutBg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.playlist_menu_btn);
		layoutBg.setTileModeX(Shader.TileMode.REPEAT);
		layout1.setBackgroundDrawable(layoutBg);
		layout2.setBackgroundDrawable(layoutBg);

		togbMediaRate = (ToggleButton) findViewById(R.id.togbMediaRate);
		togbMediaRate
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Fires for user taps and also for any setChecked call that changes the
						// state, including the ones inside the quality switch methods.
						if (isChecked) {
							trySwitchToHighQualityMode();
						} else {
							trySwitchToFastMode();
						}
					}
				});

		tvMediaName = (TextView) findViewById(R.id.tvMediaName);
		tvPlayedTime = (TextView) findViewById(R.id.tvPlayedTime);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		playerProgressbarThumb = (MySeekBar) findViewById(R.id.playerProgressbarThumb);
		btnBatch = (SimpleMergedImageButton) findViewById(R.id.btnBatch);
		btnPlay = (View) findViewById(R.id.btnPlay);
		ivPlayInside = (ImageView) findViewById(R.id.ivPlayInside);
		btnShare = (SimpleMergedImageButton) findViewById(R.id.btnShare);
		btnAdvanced = (SimpleMergedImageButton) findViewById(R.id.btnAdvanced);
		btnClose = (SimpleMergedImageButton) findViewById(R.id.btnClose);
		tvMediaRate = (TextView) findViewById(R.id.tvMediaRate);
		mImageViewLoading = view.findViewById(R.id.imageViewLoading);
		btnBatch.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				// Each merged button is put back to Normal before its handler runs. These handlers
				// are called without a null check, so they must be set before the user can tap.
				btnBatch.changeViewState(EnumViewState.Normal);
				onClickBatch.run();
			}
		});

		btnShare.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				btnShare.changeViewState(EnumViewState.Normal);
				onClickShare.run();
			}
		});

		btnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read before onClickPlayOrPause toggles playback, so the icon set
				// here is the one for the state after the click, the reverse mapping of
				// updatePlayStatus.
				boolean isUiPlaying = AppModule.getPlayerService()
						.isPreparingOrPlaying();
				if (isUiPlaying) {// 如果在播放，则换成暂停样式
					ivPlayInside
							.setImageResource(R.drawable.drawable_playerctl_playbtninside);
				} else {// 如果是暂停了，则显示暂停样式
					ivPlayInside
							.setImageResource(R.drawable.drawable_playerctl_playbtnpause);
				}
				onClickPlayOrPause.run();
			}
		});

		btnAdvanced.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				btnAdvanced.changeViewState(EnumViewState.Normal);
				onClickAdvance.run();
			}
		});

		btnClose.setCheckedListener(new Runnable() {

			@Override
			public void run() {
				btnClose.changeViewState(EnumViewState.Normal);
				// The close handler is handed to AppModule.runOnDispatcher instead of being run
				// inside the click callback.
				AppModule.runOnDispatcher(new Runnable() {

					@Override
					public void run() {

						onClickClose.run();
					}
				});
			}
		});
		playerProgressbarThumb.setOnSeekBarChangeListener(new MySeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(MySeekBar seekBar) {
				isDragingThumb = false;
				// The played-time text shows the loading string until the next setCurrentPosition
				// replaces it.
				tvPlayedTime.setText(R.string.playerctl_loading);
				// The thumb offset is passed as a percent of the chapter.
				AppModule.getPlayerService().seekToPercent(
						seekBar.getThumbOffset());
			}

			@Override
			public void onStartTrackingTouch(MySeekBar seekBar) {
				isDragingThumb = true;
			}

			@Override
			public void onProgressChanged(MySeekBar seekBar,
					int offsetAsPercent, boolean fromUser) {
				// Only user drags preview a time, computed as offsetAsPercent * duration / 100 in
				// long arithmetic; for example, 25 on a 200000 ms chapter gives 50000 ms,
				// formatted by TimeToolkit.
				if (fromUser) {
					long duration = AppModule.getPlayerService()
							.getCurrentPlayChapter().getDuration();
					String positionText = TimeToolkit
							.timeToMediaString(offsetAsPercent * duration / 100);
					setCurrentPositionText(positionText);
				}
			}
		});

		// Restores the quality, syncs the play icon to the service and starts the spinner, which
		// keeps turning until setLoadingVisibleOrGone(View.GONE).
		updateQualityViewData();

		updatePlayStatus();
		startRotateAnimation();
	}

	/**
	 * Hides the toggle and its label when the bound item has no high-quality version, then applies
	 * the saved quality without reloading the media.
	 */
	public void updateQualityViewData() {

		if (!hasHighQuality()) {
			togbMediaRate.setVisibility(View.GONE);
			tvMediaRate.setVisibility(View.GONE);
		} else {
			togbMediaRate.setVisibility(View.VISIBLE);
			tvMediaRate.setVisibility(View.VISIBLE);
		}

		// For items that are not temporary online ones, a stored record with the same tid supplies
		// the quality, overriding the in-memory value.
		if (!shelfItemData.isTempFromOnline()) {
			ShelfItemData persistedData = ShelfDataRepo.Instance
					.queryShelfItemByTid(shelfItemData.getTid());
			if (persistedData != null) {
				LogRoot.error("tr", "fatal error:persistedData is null..."+shelfItemData.getTitle());
				shelfItemData.setLastPlayedQuality(persistedData.getLastPlayedQuality());
			} 
		}
		// 0: fast mode, 1: high quality mode
		if (shelfItemData.getLastPlayedQuality() == 0) {
			trySwitchToFastMode(false);
		} else if (shelfItemData.getLastPlayedQuality() == 1) {
			trySwitchToHighQualityMode(false);
		} else {
			// Any value other than 0 or 1 falls back to fast mode, which then saves it as 0.
			trySwitchToFastMode(false);
		}
	}

	public void setMediaTitle(final String title) {
		// The text change is passed to AppModule.runOnDispatcher rather than made directly.
		AppModule.runOnDispatcher(new Runnable() {

			@Override
			public void run() {
				tvMediaName.setText(title);
			}
		});

	}

	public void setDuration(long duration) {
		String durationText = TimeToolkit.timeToMediaString(duration);
		tvTotalTime.setText(durationText);
	}

	/**
	 * The thumb is moved to the first argument as its percent offset, and the time text comes from
	 * positionInMillis.
	 */
	public void setCurrentPosition(int bufferingPercent, long positionInMillis) {
		if (!isDragingThumb) {
			String durationText = TimeToolkit.timeToMediaString(positionInMillis);
			tvPlayedTime.setText(durationText);
			playerProgressbarThumb.setThumbOffset(bufferingPercent);
		}
	}

	/**
	 * Sets the seek bar's progress, which is kept apart from the thumb offset set by
	 * setCurrentPosition.
	 */
	public void setMediaBufferingProgress(int bufferingPercent) {
		playerProgressbarThumb.setProgress(bufferingPercent);
	}

	public void setCurrentPositionText(int textResId) {
		String positionText = AppModule.getString(textResId);
		tvPlayedTime.setText(positionText);
	}

	public void setCurrentPositionText(String positionText) {
		tvPlayedTime.setText(positionText);
	}

	/**
	 * Saves quality 0, unchecks the toggle and shows the fast label. With toggled true, it reloads
	 * the media endpoint unless this is the first switch, then notifies onClickTogbMediaRate if
	 * set. With toggled false, it only marks the first switch as done.
	 */
	protected void trySwitchToFastMode(boolean toggled) {
		shelfItemData.setLastPlayedQuality(0);
		ShelfDataRepo.Instance.updateLastPlayedQuality(shelfItemData);

		// If the toggle was checked, this fires the listener, which re-enters with toggled true;
		// the inner setChecked changes nothing, so the chain stops there.
		togbMediaRate.setChecked(false);
		tvMediaRate.setText(fastModeLabel);

		if (toggled) {
			if (isCheckedFirstCodeRaised) {
				AppModule.getPlayerService().reloadMediaEndpoint();
			} else {
				isCheckedFirstCodeRaised = true;
			}
			if (onClickTogbMediaRate != null) {
				onClickTogbMediaRate.run();
			}
		} else {
			isCheckedFirstCodeRaised = true;
		}
	}


	protected void trySwitchToFastMode() {
		trySwitchToFastMode(true);
	}

	/**
	 * Same steps as trySwitchToFastMode(boolean), but with quality 1, a checked toggle and the
	 * high-quality label.
	 */
	protected void trySwitchToHighQualityMode(boolean toggled) {
		shelfItemData.setLastPlayedQuality(1);
		ShelfDataRepo.Instance.updateLastPlayedQuality(shelfItemData);

		togbMediaRate.setChecked(true);
		tvMediaRate.setText(highQualityModeLabel);
		if (toggled) {
			if (isCheckedFirstCodeRaised) {
				AppModule.getPlayerService().reloadMediaEndpoint();
			} else {
				isCheckedFirstCodeRaised = true;
			}
			if (onClickTogbMediaRate != null) {
				onClickTogbMediaRate.run();
			}
		} else {
			isCheckedFirstCodeRaised = true;
		}
	}

	protected void trySwitchToHighQualityMode() {
		trySwitchToHighQualityMode(true);
	}

	public boolean isThumbDraging() {
		return isDragingThumb;
	}

	public void bindData(ShelfItemData shelfItemData) {
		this.shelfItemData = shelfItemData;
		initialize();
	}

	public boolean hasHighQuality() {
		// False when bindData has not yet stored an item.
		return shelfItemData == null ? false : shelfItemData
				.getHasHighQuality();
	}

	public void setOnClickBatchHandler(Runnable onClickBatch) {
		this.onClickBatch = onClickBatch;
	}

	public void setOnClickShareHandler(Runnable onClickShare) {
		this.onClickShare = onClickShare;
	}

	public void setOnClickPlayOrPauseHandler(Runnable onClickPlayOrPause) {
		this.onClickPlayOrPause = onClickPlayOrPause;
	}

	public void setOnClickAdvanceHandler(Runnable onClickAdvance) {
		this.onClickAdvance = onClickAdvance;
	}

	public void setOnClickCloseHandler(Runnable onClickClose) {
		this.onClickClose = onClickClose;
	}

	public void setOnClickTogbMediaRateListener(
			Runnable onClickTogbMediaRateListener) {
		this.onClickTogbMediaRate = onClickTogbMediaRateListener;
	}

	public void changeCtlPlayBtnState(boolean isPlay) {
	}

	/**
	 * Shows the pause icon while the service is preparing or playing, and the play icon otherwise.
	 */
	public void updatePlayStatus() {
		boolean isUiPlaying = AppModule.getPlayerService().isPreparingOrPlaying();
		if (isUiPlaying) {// 如果在播放，则换成暂停样式
			ivPlayInside
					.setImageResource(R.drawable.drawable_playerctl_playbtnpause);
		} else {// 如果是暂停了，则显示暂停样式
			ivPlayInside.setImageResource(R.drawable.drawable_playerctl_playbtninside);
		}
	}

	/**
	 * Empties the buffered part of the seek bar by setting its progress to 0.
	 */
	public void invalideBufferingViewState() {
		setMediaBufferingProgress(0);
	}

	public void setViewVisibleOrGone(View v, int visible) {
		v.setVisibility(visible);
	}

	/**
	 * GONE stops and hides the spinner and shows the total time. Any other value shows the
	 * spinner, restarts its rotation and hides the total time, so the two never show together.
	 */
	public void setLoadingVisibleOrGone(int visible) {
		if (visible == View.GONE) {
			mImageViewLoading.clearAnimation();
			setViewVisibleOrGone(mImageViewLoading, GONE);
			setViewVisibleOrGone(tvTotalTime, VISIBLE);
		} else {
			setViewVisibleOrGone(mImageViewLoading, VISIBLE);
			startRotateAnimation();
			setViewVisibleOrGone(tvTotalTime, GONE);
		}
	}

	public void startFlickerAnimation() {
		// The played-time text blinks until clearFlickerAnimation is called.
		tvPlayedTime.startAnimation(mFlickerAnimation);
	}

	public void clearFlickerAnimation() {
		tvPlayedTime.clearAnimation();
	}

	public void startRotateAnimation() {
		mImageViewLoading.startAnimation(mRotateAnimation);
	}
}
