/*
 * Renders one row of the downloads list. bindData copies an item's title, progress text and status
 * into the inflated child views, starts an asynchronous cover fetch, and wires the touch and
 * button callbacks to the Runnables carried by the bound DownloadShelfItemData. Every listener
 * reads the itemData field when it fires rather than capturing it, so rebinding a recycled view
 * sends later clicks to the new item. A fetched cover goes through setCoverImage, and the callback
 * drops it if the view has been bound to another item in the meantime.
 */
package com.torbedor.ting.modules.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.cache.BitmapCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.shelf.ShelfItemCoverView;

import tiger.unfamous.R;

public class DownloadMajorListItemView extends RelativeLayout {

	public DownloadMajorListItemView(Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	public DownloadMajorListItemView(Context context) {
		super(context);
		this.initialize();
	}

	private ShelfItemCoverView coverView;
	private ImageView ivDownloadStatus;
	private View layoutRoot;
	private View ivSlideMark;
	private View btnDelete;
	private View btnDownloadOrPause;
	private TextView tvTitle;
	private TextView tvDownloadStatus;
	private TextView tvDownloadStatusPrefix;
	private DownloadShelfItemData itemData;

	/**
	 * Inflates the layout as children of this view and caches the child lookups. Both constructors
	 * call it, so the fields are set before bindData or setPlayingState dereference them.
	 */
	private void initialize() {
		LayoutInflater.from(getContext()).inflate(R.layout.item_download_majoritem, this);
		this.coverView = (ShelfItemCoverView) findViewById(R.id.coverView);
		this.layoutRoot = findViewById(R.id.layoutRoot);
		this.btnDelete = findViewById(R.id.btnDelete);
		this.btnDownloadOrPause = findViewById(R.id.btnDownloadOrPause);
		this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.tvDownloadStatus = (TextView) findViewById(R.id.tvDownloadStatus);
		this.tvDownloadStatusPrefix = (TextView) findViewById(R.id.tvDownloadStatusPrefix);
		this.ivSlideMark = findViewById(R.id.ivSlideMark);
		this.coverView = (ShelfItemCoverView) findViewById(R.id.coverView);
		this.ivDownloadStatus = (ImageView) findViewById(R.id.ivDownloadStatus);
	}

	/**
	 * Expects a non-null data with a non-null ShelfItemData. The status must be set before
	 * binding, because the switch below reads it once here, while the button listener reads it
	 * again at click time.
	 */
	public void bindData(final DownloadShelfItemData data) {
		final ShelfItemData item = data.getShelfItemData();

		this.itemData = data;

		this.tvTitle.setText(item.getTitle());
		this.tvDownloadStatus.setText(data.getDownloadStatusStr());

		String url = item.getCoverUrl();

		// With a cover URL, the item's default cover is shown as a placeholder until the fetch
		// answers. With none, a fixed book drawable is used instead of the item's default.
		if (!TextUtils.isEmpty(url)) {
			this.coverView.setCoverBitmap(itemData.getDefaultCoverResId());

			try {
				ShelfDataRepo.Instance.fetchCoverAsync(item.getTitle(), item.getCoverUrl(), new Action<String>() {
					@Override
					public void execute(String obj) {
						// The identity check discards results for a binding that is no longer
						// current, so a slow fetch cannot paint another item's cover. An empty
						// path is also ignored and leaves the placeholder in place.
						if (!TextUtils.isEmpty(obj) && itemData == data) {
							Bitmap bmp = BitmapCache.Instance.getFileImageOrCache(obj);
							setCoverImage(bmp);
						}
					}
				});
			} catch (Exception e) {
				// A failure while starting the fetch is only logged, and the placeholder cover
				// stays.
				LogRoot.error("tr", e);
			}
		} else {
			this.coverView.setCoverBitmap(R.drawable.book);
		}

		this.layoutRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Returning false leaves the event unconsumed, so normal click handling still runs. The
		// item handler fires on every ACTION_UP and uses whatever item is bound at that moment.
		this.layoutRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					itemData.getShelfItemData().getOnItemClickHandler().run();
				}
				return false;
			}
		});

		this.btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemData.getShelfItemData().getOnItemDeleteHandler().run();
			}
		});

		// status: 1 = downloaded, 2 = downloading, 3 = paused
		switch (data.getDownloadStatus()) {
		case MediaStorageStatus.Downloaded:
			this.ivDownloadStatus.setImageResource(R.drawable.ic_download_complete);
			this.tvDownloadStatusPrefix.setText(R.string.downloadmajor_statustip_downloaded);
			// A finished download has nothing to pause or resume, so the button is removed from
			// the layout.
			this.btnDownloadOrPause.setVisibility(View.GONE);
			break;
		case MediaStorageStatus.Downloading:
			this.ivDownloadStatus.setImageResource(R.drawable.ic_download_paused);
			this.tvDownloadStatusPrefix.setText(R.string.downloadmajor_statustip_downloading);
			this.btnDownloadOrPause.setBackgroundResource(R.drawable.drawable_downloadicon_downloading);
			this.btnDownloadOrPause.setVisibility(View.VISIBLE);
			break;
		case MediaStorageStatus.Paused:
			this.ivDownloadStatus.setImageResource(R.drawable.ic_download_downloading);
			this.tvDownloadStatusPrefix.setText(R.string.downloadmajor_statustip_downloadpaused);
			this.btnDownloadOrPause.setBackgroundResource(R.drawable.drawable_downloadicon_paused);
			this.btnDownloadOrPause.setVisibility(View.VISIBLE);
			break;
		}
		;

		this.btnDownloadOrPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen from the status at click time, and any other status does
				// nothing. The matching Runnable must have been set, since run() is called on it
				// without a null check.
				switch (itemData.getDownloadStatus()) {
				case MediaStorageStatus.Downloading:
					itemData.getOnPauseDownloadAction().run();
					break;
				case MediaStorageStatus.Paused:
					itemData.getOnBeginDownloadAction().run();
					break;
				}
			}
		});
	}

	/**
	 * Posts the view update through AppModule.runOnDispatcher instead of touching the view in the
	 * fetch callback. A null bitmap falls back to the default cover of the item bound when the
	 * posted code runs.
	 */
	private void setCoverImage(final Bitmap bitmap) {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					coverView.setCoverBitmap(bitmap);
				} else {
					ShelfItemData item = itemData.getShelfItemData();
					coverView.setCoverBitmap(item.getDefaultCoverResId());
				}
			}
		});
	}

	/**
	 * When selected, this marks the cover as listening, shows the slide mark and applies the
	 * pressed background. Otherwise the mark is INVISIBLE, so it keeps its space in the layout.
	 */
	public void setPlayingState(boolean isSelected) {
		this.coverView.setIsListening(isSelected);
		this.ivSlideMark.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

		this.layoutRoot.setBackgroundResource(isSelected ? R.drawable.depress : R.drawable.shelflist_item_statedrawable);
	}

	/**
	 * Returns null until bindData has been called.
	 */
	public DownloadShelfItemData getDownloadItemData() {
		return this.itemData;
	}

	/**
	 * Nothing in bindData restores this area, so it stays hidden across later bindings.
	 */
	public void hideOperArea() {
		this.findViewById(R.id.areaOper).setVisibility(View.GONE);
	}
}
