/*
 * Shows the downloaded and in-progress chapters of one shelf book and lets the user start, pause,
 * delete or play them. onCreate reads the book id from the intent, loads the book and its
 * chapters, and wires the list adapter's callbacks to download service requests, file deletions
 * and playback. Each time the activity starts, it scans the book's standard and high-quality
 * folders on a background thread to rebuild the rows, and it recomputes the header's overall
 * status. The activity registers as a download observer during creation and unregisters on
 * destroy; in between, task events update single rows and the header. When a scan finds no media
 * files at all, the book is taken off the download list and the screen closes.
 */
package com.torbedor.ting.modules.downloads;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.common.PlaylistItemDataComparator;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.DownloadingItemsRepo;
import com.torbedor.ting.modules.data.IShelfDataChangedHandler;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.playlist.PlaylistItemData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tiger.unfamous.R;

/**
 * The Activity lifecycle drives the IViewLifecycle hooks: onCreate(Bundle) calls onCreate(),
 * onStart calls onActive, onStop calls onDeactive, and onDestroy calls onDisposeView.
 */
public class DownloadLocalMgrView extends TingActivityBase implements
		IViewLifecycle, IFileDownloadObserver, IShelfDataChangedHandler {
	// ============================================================================================== Fields
	private ListView lvDownloadList;
	/**
	 * Holds the per-chapter rows; loadAdapterDataSync replaces its whole item list after each
	 * folder scan.
	 */
	private DownloadLocalItemsAdapter downloadItemsAdapter;

	private View btnBack;
	private View btnStartAll;
	private View btnPauseAll;
	private View btnDeleteAll;
	/**
	 * Header row for the book as a whole; its operation area is hidden in onCreate and
	 * refreshMajorTitle rebinds it with the recomputed status.
	 */
	private DownloadMajorListItemView downloadMajorItemView;

	/**
	 * Loaded once by book_id; every handler and the folder scan use this same instance, and some
	 * of them change it (quality, play position, shown-in-download flag).
	 */
	private ShelfItemData shelfItemData;// 需要展示的媒体信息

	/**
	 * Wraps shelfItemData for the header row; only refreshMajorTitle sets its download status.
	 */
	private DownloadShelfItemData downloadMajorItemData;

	/**
	 * When the two folders hold more than this many matching files together (30 or more), the scan
	 * shows a loading indicator and hides it when done.
	 */
	private static final int LAZY_INDICATOR_LIMIT_FILES = 29;

	/**
	 * First visible row, saved before each reload and restored after it so a rebuild keeps the
	 * scroll place.
	 */
	private int lastPosition;

	// ============================================================================================== Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Observer registration happens before the book_id check, so it also happens when the
		// activity closes at once; onDestroy unregisters in both cases.
		onCreate();
		setContentView(R.layout.page_download_localmgr);

		String bookId = getIntent().getStringExtra("book_id");
		// Without a book id there is nothing to show: the activity finishes and none of the views
		// or handlers below are set up.
		if (TextUtils.isEmpty(bookId)) {
			LogRoot.warn("tr",
					"DownloadLocalMgrView.onCreate, lost book_id data");
			finish();
		} else {// OK, ready to initialize components
			shelfItemData = ShelfDataRepo.Instance
					.queryShelfItemByBookId(bookId);
			downloadMajorItemData = new DownloadShelfItemData(shelfItemData);
			{
				// Chapters are loaded up front because the handlers below look chapters up by
				// index with getChapterAt.
				ShelfDataRepo.Instance.lazyLoadChapters(shelfItemData);
			}

			// 设置“点击查看详情”的响应事件
			downloadMajorItemData.setOnItemClickHandler(new Runnable() {
				@Override
				public void run() {
					// The book reaches PlaylistActivity through ParamsRefPool under "media_meta",
					// not as an intent extra; only the need_shown_playlist flag travels in the
					// intent.
					Intent intent = new Intent(DownloadLocalMgrView.this,
							PlaylistActivity.class);
					ParamsRefPool.Instance.addParam("media_meta",
							shelfItemData);
					intent.putExtra("need_shown_playlist", true);
					AppModule.navigateToActivity(intent,
							R.anim.transition_slide_in_bottom2top,
							R.anim.transition_slide_out_bottom2top);
				}
			});

			downloadMajorItemView = (DownloadMajorListItemView) findViewById(R.id.downloadMajorItem);
			downloadMajorItemView.hideOperArea();

			lvDownloadList = (ListView) findViewById(R.id.lvDownloadList);
			downloadItemsAdapter = new DownloadLocalItemsAdapter(this,
					R.layout.item_playlist_itemview, shelfItemData);
			downloadItemsAdapter
					.setOnBeginDownloadActionHandler(new Action<PlaylistItemData>() {
						@Override
						public void execute(final PlaylistItemData playlistItem) {
							// on mobile network with traffic protection, ask before downloading
							if (InternetStateMgr.getInstance(null).hasMobile()
									&& PlayerBehavior
											.isTrafficProtectionEnable()) {
								// The download runs only from the dialog's confirm action; no
								// cancel action is passed.
								MessageNotifyToolkit.showConfirmDialog(
										R.string.tip_confirm_title,
										R.string.trafficprotection_confirm_download,
										new Runnable() {
											@Override
											public void run() {
												onGoDownloadItem(playlistItem);
											}
										}, null);
							} else {
								onGoDownloadItem(playlistItem);
							}
						}
					});

			// 定义 -> 暂停下载 的动作……
			downloadItemsAdapter
					.setOnEndDownloadActionHandler(new Action<PlaylistItemData>() {
						@Override
						public void execute(PlaylistItemData playlistItem) {
							int chapterIndex = playlistItem.getIndex();
							// A stop request needs only book id, chapter index and quality to name
							// the task, so url and save path are left null.
							DownloadTask.Request request = new DownloadTask.Request(
									shelfItemData.getBookId(), chapterIndex,
									null, null, playlistItem.getQuality());
							DownloadSrvFacade.Instance
									.stopDownload(request);
						}
					});

			// 定义 -> 删除的动作……
			downloadItemsAdapter
					.setOnDeleteActionHandler(new Action<PlaylistItemData>() {
						@Override
						public void execute(final PlaylistItemData itemData) {
							final int index = itemData.getIndex();
							// The chapter is looked up now, before the dialog, and captured for
							// the background task.
							final Chapter chapter = shelfItemData
									.getChapterAt(index);

							MessageNotifyToolkit.showConfirmDialog(
									"确认",
									"要删除" + itemData.getTitle() + "吗？",
									new Runnable() {
										@Override
										public void run() {
											// Stopping, record removal and file deletion run off
											// the UI thread through doAsync; the indicator covers
											// that work.
											ParallelOperator
													.doAsync(new Runnable() {
														@Override
														public void run() {
															AppModule
																	.showIndicator(R.string.tip_deleting_media);
															// try to delete
															// the
															// file..
															final int quality = itemData
																	.getQuality();
															String savedPath = PATH.getDownloadedChapterPath(
																	shelfItemData,
																	chapter,
																	quality);
															DownloadTask.Request request = new DownloadTask.Request(
																	shelfItemData
																			.getBookId(),
																	chapter.getChapterIndex(),
																	null, null,
																	quality);
															// The download is asked to stop before its files are
															// deleted, so deletion follows the stop request.
															DownloadSrvFacade.Instance
																	.stopDownload(request);

															// first, set local
															// cache to be
															// un-downloaded
															itemData.setDownloadStatus(MediaStorageStatus.UnDownload);
															// The task record must go: getPlayListItemState
															// treats any remaining record for this chapter and
															// quality as Paused, so the row would come back.
															DownloadingItemsRepo.Instance
																	.deleteTask(
																			itemData.getBookId(),
																			index,
																			itemData.getQuality());

															// delete file
															TingFilesToolkit
																	.delete(new File(
																			savedPath));
															// The ".partial" temp file is deleted too, because
															// the folder scan also lists ".partial" files.
															TingFilesToolkit
																	.delete(new File(
																			savedPath
																					+ ".partial"));
															AppModule
																	.hideIndicator();

															// Cached state is invalidated before the list reload
															// and header refresh below, which then read fresh
															// status.
															DownloadShelfItemData
																	.notifyCacheInvalide();
															loadAdapterData();
															refreshMajorTitle();
														}
													});
										}
									}, null);
						}
					});
			// 定义媒体选中的动作……
			downloadItemsAdapter
					.setOnItemSelectedAction(new Action<PlaylistItemData>() {
						@Override
						public void execute(PlaylistItemData itemData) {
							// remember current quality;
							shelfItemData.setLastPlayedQuality(itemData
									.getQuality());

							TingPlayerService srv = AppModule
									.getPlayerService();
							ShelfItemData currentPlayingBag = srv
									.getCurrentPlayBag();
							final PlayTask playTask = new PlayTask(shelfItemData);

							// With media prepared and a current book: a different book, or a
							// player that is not playing, asks before switching; the same book
							// playing the same chapter only opens the playlist; the same book
							// playing another chapter plays it directly. With nothing prepared it
							// plays directly. Example: book A chapter 3 is playing; tapping A/3
							// navigates only, tapping A/5 plays 5, tapping B/1 shows the dialog.
							if (srv.hasMediaPrepared()
									&& currentPlayingBag != null) {
								if (!ShelfItemData.isSameBook(shelfItemData,
										currentPlayingBag)
										|| !srv.isPlaying()) {
									// during switching to another playlist,
									// ALWAYS ASK FIRST!!!

									String tip = AppModule
											.getString(R.string.tip_confirm_switchbooks);
									String dlgTitle = AppModule
											.getString(R.string.tip_confirm_title2);
									// The switch happens only from the yes button; the cancel
									// button gets no action.
									final SaAlertDialog dlg = new SaAlertDialog(
											DownloadLocalMgrView.this);
									dlg.configText(dlgTitle,
											itemData.getTitle(), tip);
									dlg.configYesButton(R.string.tip_dlg_ok,
											new Runnable() {
												@Override
												public void run() {
													playAndNavToPlaylist(
															itemData, playTask);
												}
											});
									dlg.configNoButton(R.string.tip_dlg_cancel,
											null);
									dlg.show();
								} else if (srv.getCurrentPlayIndex() == itemData
										.getIndex()) {// REALLY THE SAME
														// CHAPTERITEM
									Intent intent = new Intent(
											DownloadLocalMgrView.this,
											PlaylistActivity.class);
									ParamsRefPool.Instance.addParam(
											"media_meta", shelfItemData);
									intent.putExtra("chapter_index",
											itemData.getIndex());
									intent.putExtra("need_shown_playlist", true);
									AppModule
											.navigateToActivity(
													intent,
													R.anim.transition_slide_in_bottom2top,
													R.anim.transition_slide_out_bottom2top);
								} else { // another chapter of the same playlist
									playAndNavToPlaylist(itemData, playTask);
								}
							} else {// the first time to playing
								playAndNavToPlaylist(itemData, playTask);
							}
						}
					});
			// Binds once here; loadAdapterDataSync binds again after each reload.
			downloadItemsAdapter.bindListView(lvDownloadList);

			// 绑定“全部开始”的事件处理器
			btnStartAll = findViewById(R.id.btnStartAll);
			btnPauseAll = findViewById(R.id.btnPauseAll);
			btnDeleteAll = findViewById(R.id.btnDeleteAll);
			btnBack = findViewById(R.id.btnBack);
			btnStartAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same traffic-protection check as the single-chapter download: on mobile data
					// with protection on, the user must confirm first.
					if (InternetStateMgr.getInstance(null).hasMobile()
							&& PlayerBehavior.isTrafficProtectionEnable()) {
						MessageNotifyToolkit.showConfirmDialog(
								R.string.tip_confirm_title,
								R.string.trafficprotection_confirm_download,
								new Runnable() {
									@Override
									public void run() {
										onGoDownloadAll();
									}
								}, null);
					} else {
						onGoDownloadAll();
					}
				}
			});
			btnPauseAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops every running request of this book by its id, leaving the files in
					// place.
					DownloadSrvFacade.Instance
							.stopDownloadByRequestBookId(shelfItemData
									.getBookId());
				}
			});

			btnDeleteAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageNotifyToolkit
							.showConfirmDialog(
									R.string.tip_confirm_title,
									R.string.tip_confirm_clear_major_downloads,
									new Runnable() {
										@Override
										public void run() {
											ParallelOperator
													.doAsync(new Runnable() {
														@Override
														public void run() {
															DownloadSrvFacade.Instance
																	.stopDownloadByRequestBookId(shelfItemData
																			.getBookId());
															AppModule
																	.showIndicator(R.string.tip_deleting_media);
															DownloadSrvFacade.Instance
																	.stopDownloadByRequestBookId(shelfItemData
																			.getBookId());

															// With no task records and the media under the
															// book's local path removed, the reload below finds
															// nothing and, if both folders come back empty,
															// takes the book off the download list and closes
															// the screen.
															DownloadingItemsRepo.Instance
																	.deleteTask(shelfItemData
																			.getBookId());
															String dataDir = shelfItemData
																	.getLocalPath();
															TingFilesToolkit
																	.deleteMediaOnlySync(new File(
																			dataDir));
															AppModule
																	.hideIndicator();

															DownloadShelfItemData
																	.notifyCacheInvalide();
															loadAdapterData();
															refreshMajorTitle();

														}
													});

										}
									}, null);
				}
			});

			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * The PlayTask was built from this same shelfItemData object, so the position is reset to 0
	 * and the tapped chapter set as last play index on it before play is called. The book then
	 * goes to PlaylistActivity through ParamsRefPool with the chapter index as an extra.
	 */
	protected void playAndNavToPlaylist(PlaylistItemData itemData,
			final PlayTask playTask) {
		TingPlayerService srv = AppModule.getPlayerService();
		shelfItemData.setPosition(0);
		shelfItemData.setLastPlayIndex(itemData.getIndex());
		srv.play(playTask);
		Intent intent = new Intent(DownloadLocalMgrView.this,
				PlaylistActivity.class);
		ParamsRefPool.Instance.addParam("media_meta", shelfItemData);
		intent.putExtra("chapter_index", itemData.getIndex());
		intent.putExtra("need_shown_playlist", true);
		AppModule.navigateToActivity(intent,
				R.anim.transition_slide_in_bottom2top,
				R.anim.transition_slide_out_bottom2top);
	}

	/**
	 * Every close uses the top-to-bottom slide, including the early exit in onCreate and the exit
	 * after an empty scan.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.transition_slide_in_top2bottom,
				R.anim.transition_slide_out_top2bottom);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each return to the foreground triggers a rescan and header refresh through onActive.
		onActive();
	}

	@Override
	protected void onStop() {
		// onDeactive does nothing here.
		onDeactive();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the observer registration made in onCreate().
		onDisposeView();
		super.onDestroy();
	}

	/**
	 * Restarts the tasks already recorded in DownloadingItemsRepo for this book; chapters with no
	 * task record are not started here. Notifications are switched off around the loop of starts,
	 * then switched back on and checked once with onUpdateCheckNotification(false). Without free
	 * space nothing starts and a toast is shown.
	 */
	private void onGoDownloadAll() {
		if (TingFilesToolkit.hasStorageSpaceFree()) {
			// 找出所有还没有下载的播放项目……
			List<DownloadTask> tasks = DownloadingItemsRepo.Instance
					.queryDownloadingItemsByBookId(shelfItemData.getBookId());
			DownloadSrvFacade.Instance.disableNotification();
			for (DownloadTask task : tasks) {
				DownloadTask.Request request = task.getRequest();
				DownloadSrvFacade.Instance.startDownload(request);
			}
			DownloadSrvFacade.Instance.enableNotification();
			DownloadSrvFacade.Instance.onUpdateCheckNotification(false);
		} else {
			MessageNotifyToolkit.showNoFreeSpaceToast();
		}
	}

	private void onGoDownloadItem(PlaylistItemData playlistItem) {
		// Without free space only the toast is shown and no request is made.
		if (!TingFilesToolkit.hasStorageSpaceFree()) {
			MessageNotifyToolkit.showNoFreeSpaceToast();
		} else {
			int chapterIndex = playlistItem.getIndex();
			Chapter chapter = shelfItemData.getChapterAt(chapterIndex);

			// save new bag infos
			shelfItemData.initQualitySetting();
			shelfItemData.setShownInDownload(true);
			ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData, false);

			// Local target path and remote url both depend on the row's quality, so a high-quality
			// row downloads the high-quality file to its own location.
			String savedPath = PATH.getDownloadedChapterPath(shelfItemData, chapter,
					playlistItem.getQuality());
			String chapterUrl = shelfItemData.combineRemoteUrl(chapter,
					playlistItem.getQuality());
			DownloadTask.Request downloadRequest = new DownloadTask.Request(
					shelfItemData.getBookId(), chapterIndex, chapterUrl,
					savedPath, playlistItem.getQuality());
			DownloadSrvFacade.Instance.startDownload(downloadRequest);
		}
	}

	/**
	 * Header status takes the first match: a download running in the service gives Downloading,
	 * else any task record for the book gives Paused, else Downloaded. Example: one paused chapter
	 * and nothing running gives Paused. The status is computed on the calling thread, which may be
	 * a background one, and only the view binding is posted to the UI thread.
	 */
	private void refreshMajorTitle() {
		LogRoot.debug("tr", "refreshMajorTitle actived");
		boolean hasDownloading = DownloadSrvFacade.Instance
				.hasShelfItemsDownloadingNow(shelfItemData);
		if (hasDownloading) {
			downloadMajorItemData.setDownloadStatus(MediaStorageStatus.Downloading);
		} else {
			boolean hasDownloadTaskInDb = DownloadingItemsRepo.Instance
					.hasDownloadTaskExists(shelfItemData.getBookId());
			if (hasDownloadTaskInDb) {
				downloadMajorItemData.setDownloadStatus(MediaStorageStatus.Paused);
			} else {
				downloadMajorItemData.setDownloadStatus(MediaStorageStatus.Downloaded);
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloadMajorItemView.bindData(downloadMajorItemData);
			}
		});
	}

	private void clearAdapterData() {
		// An empty list empties the rows before the activity closes.
		downloadItemsAdapter.setPlaylistItemsData(new ArrayList<PlaylistItemData>());
	}

	/**
	 * asynchronously load adapter's view data from local files
	 */
	private void loadAdapterData() {
		// Work runs on a background thread, so callers return before the rows change.
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				loadAdapterDataSync();
			}
		});
	}

	/**
	 * load adapter's view data from local files
	 */
	private void loadAdapterDataSync() {
		// 从本地硬盘加载所有已经下载的项目数据……
		recordListPosition();
		// Records the scroll place before clearing so restoreListPosition can put it back.
		downloadItemsAdapter.clear();

		// Chapters are reloaded on every scan because queryChapterByPath maps files back to them.
		ShelfDataRepo.Instance.lazyLoadChapters(shelfItemData);

		// step.1 get and calc local files info
		String dataDir = shelfItemData.getLocalPathByContract();
		// Standard-quality files sit in the book folder and high-quality ones in its "/高品质"
		// subfolder; ".partial" files are accepted so unfinished downloads get rows too.
		File[] standardFiles = new File(dataDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				filename = filename.toLowerCase();
				boolean result = filename.endsWith(".mp3") ||// for standard
																// quality
						filename.endsWith(".amr") ||
						filename.endsWith(".partial");// it is not downloaded
														// completely;
				return result;
			}
		});
		File[] highQualityFiles = new File(dataDir + "/高品质")
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						filename = filename.toLowerCase();
						boolean result = filename.endsWith(".mp3") ||
								filename.endsWith(".amr") ||
								filename.endsWith(".partial");// it is not
																// downloaded
																// completely;
						return result;
					}
				});

		// File.listFiles returns null when the folder is missing or cannot be read, so null
		// becomes an empty array.
		if (standardFiles == null) {
			standardFiles = new File[0];
		}
		if (highQualityFiles == null) {
			highQualityFiles = new File[0];
		}
		if (standardFiles.length == 0 && highQualityFiles.length == 0) {
			// step.2 if has none L and H quality download files
			clearAdapterData();
			// With no files in either folder, e.g. after deleting the last chapter, the book
			// leaves the download list and the activity finishes.
			removeThisFromDownloads();
			finish();
			return;
		}

		// Counts all matching files, including ones later skipped; e.g. 20 standard plus 10 high
		// gives 30 > 29, so the indicator shows if the activity is active.
		if ((standardFiles != null ? standardFiles.length : 0)
				+ (highQualityFiles != null ? highQualityFiles.length : 0) > LAZY_INDICATOR_LIMIT_FILES) {
			if (isActivityActive) {
				AppModule.showIndicator(R.string.tip_loading);
			}
		}

		// step.3 retrive file info; if not exist or not matched info, ignore
		// these file
		// 3.1 return List<From the local files>;
		List<PlaylistItemData> playlistItems = new ArrayList<PlaylistItemData>();
		if (standardFiles != null) {
			for (int i = 0; i < standardFiles.length; i++) {
				File file = standardFiles[i];

				// quality 0: standard
				Chapter chapter = ShelfDataRepo.Instance.queryChapterByPath(
						shelfItemData, file.getAbsolutePath(),
						0);
				if (chapter == null) {
					LogRoot.warn(
							"tr",
							"file not beyond by this media bag..."
									+ file.getAbsolutePath());
					continue;
				}

				PlaylistItemData playlistItemData = new PlaylistItemData(
						shelfItemData.getBookId());
				playlistItemData
						.setTitle(shelfItemData.combineChapterName(chapter));
				playlistItemData.setIndex(chapter.getChapterIndex());
				playlistItemData.setFilesize(chapter.getFileSize());
				playlistItemData.setDuration(chapter.getDuration());
				playlistItemData.setChapterEntity(chapter);
				playlistItemData.setQuality(0);

				// A state of 0 means no running, queued or recorded task and no finished file, so
				// the row is left out.
				int state = getPlayListItemState(playlistItemData);
				if (state == 0) {
					continue;
				}
				playlistItems.add(playlistItemData);
			}
		}

		if (highQualityFiles != null) {
			for (int i = 0; i < highQualityFiles.length; i++) {
				File file = highQualityFiles[i];

				// quality 1: high
				Chapter chapter = ShelfDataRepo.Instance.queryChapterByPath(
						shelfItemData, file.getAbsolutePath(),
						1);
				if (chapter == null) {
					LogRoot.warn(
							"tr",
							"file not beyond by this media bag..."
									+ file.getAbsolutePath());
					continue;
				}

				PlaylistItemData playlistItemData = new PlaylistItemData(
						shelfItemData.getBookId());
				playlistItemData
						.setTitle(shelfItemData.combineChapterName(chapter));
				playlistItemData.setIndex(chapter.getChapterIndex());
				// High-quality rows take their size from getFileSizeHigh instead of getFileSize.
				playlistItemData.setFilesize(chapter.getFileSizeHigh());
				playlistItemData.setDuration(chapter.getDuration());
				playlistItemData.setChapterEntity(chapter);
				playlistItemData.setQuality(1);

				int state = getPlayListItemState(playlistItemData);
				if (state == 0) {
					continue;
				}
				playlistItems.add(playlistItemData);
			}
		}

		// Rows of both qualities are merged into one list and sorted together with
		// PlaylistItemDataComparator.
		Collections.sort(playlistItems, new PlaylistItemDataComparator());

		// 3.2 bind to views; List data to ListView's adapter
		downloadItemsAdapter.setPlaylistItemsData(playlistItems);
		downloadItemsAdapter.bindListView(lvDownloadList);

		// Posted to the UI thread after the new data is bound, so the saved first-visible row
		// comes back.
		restoreListPosition();

		// Same total as the earlier check, so the indicator is hidden whenever that check crossed
		// the limit.
		int notDownloadedFileCount = (standardFiles != null ? standardFiles.length : 0)
				+ (highQualityFiles != null ? highQualityFiles.length : 0);
		if (notDownloadedFileCount > LAZY_INDICATOR_LIMIT_FILES) {
			AppModule.hideIndicator();
		}
	}

	/**
	 * Sets the row's status and returns 1 to keep the row or 0 to drop it. The service status is
	 * checked first (Downloading or WaitingForDownload), then a task record in the repo (Paused),
	 * then the finished file on disk (Downloaded); with none of these the row is dropped.
	 * Downloading and Paused rows also get byte counts.
	 */
	private int getPlayListItemState(PlaylistItemData playlistItemData) {
		// 判断ChapterItem的状态DOWNLOAD_STATUS_DOWNLOADED
		// =1,DOWNLOAD_STATUS_DOWNLOADING=2, DOWNLOAD_STATUS_PAUSED=3,
		// DOWNLOAD_STATUS_ERROR=4,
		int downloadStatus = DownloadSrvFacade.Instance
				.getChapterItemDownloadStatus(shelfItemData.getBookId(),
						playlistItemData.getIndex(),
						playlistItemData.getQuality());
		if (downloadStatus == MediaStorageStatus.Downloading) {
			playlistItemData
					.setDownloadStatus(MediaStorageStatus.Downloading);
		} else if (downloadStatus == MediaStorageStatus.WaitingForDownload) {
			playlistItemData
					.setDownloadStatus(MediaStorageStatus.WaitingForDownload);
		} else {
			// a task still recorded in db means a paused download
			boolean hasDownloadTaskInDb = DownloadingItemsRepo.Instance
					.hasDownloadTaskExists(shelfItemData.getBookId(),
							playlistItemData.getIndex(),
							playlistItemData.getQuality());
			if (hasDownloadTaskInDb) {
				playlistItemData
						.setDownloadStatus(MediaStorageStatus.Paused);
			} else {
				// completed
				boolean hasChapterFileExist = PATH.hasDownloadedChapterFileExist(
						shelfItemData, playlistItemData.getChapterEntity(),
						playlistItemData.getQuality());
				if (hasChapterFileExist) {
					playlistItemData
							.setDownloadStatus(MediaStorageStatus.Downloaded);

				} else {
					LogRoot.error(
							"tr",
							"DownloadLocalMgrView.loadAdapterData... chapter file not recorded..."
									+ PATH.hasDownloadedChapterFileExist(
											shelfItemData,
											playlistItemData
													.getChapterEntity(),
											playlistItemData.getQuality()));
					return 0;
				}
			}

		}

		// Total bytes come from the task record and downloaded bytes from the temp file's length,
		// which File.length reports as 0 when the file is missing; WaitingForDownload and
		// Downloaded rows get no byte counts.
		if (playlistItemData.getDownloadStatus() == MediaStorageStatus.Downloading
				|| playlistItemData.getDownloadStatus() == MediaStorageStatus.Paused) {
			DownloadTask downloadItem = DownloadingItemsRepo.Instance
					.queryDownloadingItem(shelfItemData.getBookId(),
							playlistItemData.getIndex(),
							playlistItemData.getQuality());

			playlistItemData.setTotleBytes(downloadItem.getTotalBytes());

			String savedTmpPath = downloadItem.getSavedTempPath();
			playlistItemData.setDownloadedBytes(new File(savedTmpPath).length());
		}
		return 1;
	}

	@Override
	public String getViewId() {
		// Fixed id for this view.
		return "download_localmgr_view";
	}

	@Override
	public void onCreate() {
		DownloadSrvFacade.Instance.addDownloadObserver(this);
	}

	@Override
	public void onActive() {
		// Each activation rescans the folders, so the rows show the current state after returning
		// from another screen.
		loadAdapterData();
		refreshMajorTitle();
	}

	@Override
	public void onDeactive() {

	}

	@Override
	public void onDisposeView() {
		// Unregisters the observer added in onCreate().
		DownloadSrvFacade.Instance.removeDownloadObserver(this);
	}

	/**
	 * Task events are forwarded to the adapter to update the matching row; preparing, start,
	 * completion and interruption also recompute the header, while onPrepared does nothing.
	 */
	@Override
	public void onPreparing(DownloadTask downloadTask) {
		downloadItemsAdapter.notifyDownloadItemPreparing(downloadTask);
		refreshMajorTitle();
	}

	@Override
	public void onStart(DownloadTask downloadTask) {
		downloadItemsAdapter.notifyDownloadItemStart(downloadTask, true);
		refreshMajorTitle();
	}

	@Override
	public void onPrepared(DownloadTask downloadTask, long totalLength) {

	}

	@Override
	public void onDownloadProgressChanged(DownloadTask downloadTask,
			long downloadedSize, long totalLength) {
		// Progress updates only the row, not the header, since it does not change the header
		// status.
		downloadItemsAdapter.notifyDownloadItemProgressChanged(downloadTask,
				downloadedSize, totalLength);
	}

	@Override
	public void onCompleted(DownloadTask downloadTask) {
		downloadItemsAdapter.notifyDownloadItemCompleted(downloadTask);
		refreshMajorTitle();
	}

	@Override
	public void onInterrupted(DownloadTask downloadTask, Exception ex) {
		downloadItemsAdapter.notifyDownloadItemInterrupted(downloadTask);
		refreshMajorTitle();
	}

	/**
	 * Clears the flag on the in-memory book and updates the stored entry by its tid, so the book
	 * no longer shows in downloads.
	 */
	private void removeThisFromDownloads() {
		shelfItemData.setShownInDownload(false);
		ShelfDataRepo.Instance.updateRemoveFromDownloadList(shelfItemData
				.getTid());
	}

	private void restoreListPosition() {
		// Posted to the UI thread because the scan that calls this runs in the background.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lvDownloadList.setSelection(lastPosition);
			}
		});
	}

	private void recordListPosition() {
		// Called from the scan thread before the rows are cleared.
		lastPosition = lvDownloadList.getFirstVisiblePosition();
	}

	@Override
	public void onDataChanged() {
		// Shelf data changes only refresh the header; the property-specific variant below does
		// nothing.
		refreshMajorTitle();
	}

	@Override
	public void onDataChanged(String propertyName) {

	}
}
