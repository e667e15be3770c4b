/*
 * Shows one book's chapters a page at a time and lets the user play, download, stop, delete and
 * share them. setCurrentShelfItem binds the book and starts a refresh. refreshAdapter then builds
 * the page from chapters the item already holds, or, for online books still lacking their full
 * list, fetches metadata and each page from the media service. Pages are built off the UI thread
 * and handed to PlaylistAdapter on the dispatcher, and the fields quality, selectedPageIndex and
 * listPosition are shared between those steps. Row actions come back through handlers installed in
 * initialize, which call the player service, the download facade and the shelf repository, while
 * download progress observed between onCreate and onDisposeView is forwarded to the adapter.
 */
package com.torbedor.ting.modules.playlist;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.io.TingFilesToolkit;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.controls.ChaptersScheduledView;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.DropdownableListView2;
import com.torbedor.ting.controls.MenuDropdownTip;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.controls.SimplePageFooter;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.common.MediaStorageStatus;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.data.LocalMediaDataLoader;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.RemoteMediaMeta;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.DownloadTask;
import com.torbedor.ting.modules.data.entity.DownloadTask.Request;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.downloads.IFileDownloadObserver;
import com.torbedor.ting.modules.media.IPlayStateCallback;
import com.torbedor.ting.modules.media.PlayTask;
import com.torbedor.ting.modules.media.TingPlayerService;
import com.torbedor.ting.modules.remote.MediaDataService;
import com.torbedor.ting.modules.sns.ShareModule;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import tiger.unfamous.R;

public class PlaylistView extends RelativeLayout implements IViewLifecycle,
		IPlayStateCallback, IFileDownloadObserver {

	/**
	 * Public page size copied from CONSTANTS.ItemsPerPageNum when the class loads; the paging code
	 * below reads CONSTANTS.ItemsPerPageNum and fetchChaptersByPage directly.
	 */
	public static int ChaptersPerPageNum = CONSTANTS.ItemsPerPageNum;

	/**
	 * Book being listed; setCurrentShelfItem must run before any refresh, page change or row
	 * action, since all of them dereference it.
	 */
	private ShelfItemData shelfItemData;

	private PlaylistAdapter playlistAdapter;

	private Action<String> onChangeMediaCtlTitle;

	private View ivEmpty;

	private ImageView ivHolder;

	/**
	 * One-shot row to scroll to after the next page is published; both page builders apply it and
	 * then reset it to 0.
	 */
	private int listPosition;

	private PlaylistFrame playlistFrame;

	/**
	 * Zero-based page last requested; refreshes reload this page, and the local delete path sets
	 * it from the footer's page.
	 */
	public int selectedPageIndex;

	private Action<ShelfItemData> onTempMediaInfoArrive;

	private DropdownableListView2 lvPlaylist;

	/**
	 * Quality used for sizes and download requests: 0 selects the standard file size, any other
	 * value the high-quality size; page loads force it to 0 when the book has no high-quality
	 * files.
	 */
	private int quality;

	/**
	 * Must be supplied through setSwitchMenuState before the drop header is released at the
	 * bottom, because switchMenuState runs it without a check.
	 */
	private Runnable onSwitchMenuState;

	public PlaylistView(Context context, Action<ShelfItemData> onTmpInfoDataArrive,
			PlaylistFrame playlistFrame) {
		super(context);
		this.playlistFrame = playlistFrame;
		this.onTempMediaInfoArrive = onTmpInfoDataArrive;
		initialize();
	}

	// 判断传入的shelfItemData是否还有已下载或下载中的章节文件
	private boolean hasItemsDownloadTask(ShelfItemData shelfItemData) {
		// Scans both the book's download folder and its 高品质 subfolder for names ending in .mp3,
		// .amr or .partial, compared in lower case, so unfinished downloads also count.
		String dataDir = shelfItemData.getLocalPathByContract();// 获取下载文件路径
		// 标准品质mp3文件
		File[] files = new File(dataDir).listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				String s = filename.toLowerCase();
				return s.endsWith(".mp3") || s.endsWith(".amr")
						|| s.endsWith(".partial");
			}
		});
		// 高品质mp3文件
		File[] highQualityFiles = new File(dataDir + "/高品质")
				.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						String s = filename.toLowerCase();
						return s.endsWith(".mp3") || s.endsWith(".amr")
								|| s.endsWith(".partial");
					}
				});
		// listFiles returns null when a folder is missing or unreadable, so a missing high-quality
		// folder counts as empty; one matching file in either folder is enough for true.
		if ((files != null && files.length != 0)
				|| (highQualityFiles != null && highQualityFiles.length != 0)) {// 判断是否还有章节文件
			return true;
		}
		return false;
	}

	/**
	 * Runs once from the constructor, before any book is set, so the handlers installed here read
	 * shelfItemData only when they are invoked.
	 */
	private void initialize() {
		//初始化普通视图
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.page_playlist, this);
		ivEmpty = findViewById(R.id.ivEmpty);
		ivHolder = (ImageView) findViewById(R.id.ivHolder);

		// 初始化列表视图
		lvPlaylist = (DropdownableListView2) view
				.findViewById(R.id.lvPlaylist);
		view.findViewById(R.id.btnRefresh).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshCurrentPage();
			}
		});
		MenuDropdownTip ctlDropHeader = (MenuDropdownTip) view
				.findViewById(R.id.ctlDropHeader);
		DropdownListPanel areaBooks = (DropdownListPanel) view
				.findViewById(R.id.areaBooks);
		// The panel is bound to both the header and the list, so a drag on the list can open it
		// and a release at the bottom switches the menu state.
		areaBooks.bindDropHeader(ctlDropHeader);
		lvPlaylist.setDropdownListPanel(areaBooks);
		ctlDropHeader.setOnReleaseDragOnBottom(new Runnable() {
			@Override
			public void run() {
				switchMenuState();
			}
		});

		playlistAdapter = new PlaylistAdapter(getContext(), R.layout.item_playlist_itemview);
		playlistAdapter.bindListView(lvPlaylist);
		//点击以后
		playlistAdapter.setOnItemPlayActionRaised(new Action<PlaylistItemData>() {
			@Override
			public void execute(PlaylistItemData playlistItem) {
				
				// Local books, and online books whose chapters are already held, resolve the row
				// index to a Chapter; online books still needing the full list pass the row
				// itself, so no lookup is made before the list exists.
				if (!shelfItemData.isFromOnline()) {
					Chapter chapter = shelfItemData.getChapterAt(playlistItem.getIndex());
					onPlayChapter(chapter.getChapterIndex(), chapter.getChapterName());
				}
				else {
					//记录一下用户最后一次播放的音频品质
					shelfItemData.setLastPlayedQuality(playlistFrame.getCurrentListQuality());
					if (shelfItemData.isNeedFetchAllChapters()) {
						onPlayChapter(playlistItem);
					} else {
						Chapter chapter = shelfItemData.getChapterAt(playlistItem.getIndex());
						onPlayChapter(chapter.getChapterIndex(), chapter.getChapterName());
					}
				}
			}
		});
		//删除一个PlaylistItem
		playlistAdapter.setOnItemDeleteActionhandler(new Action<PlaylistItemData>() {
			@Override
			public void execute(final PlaylistItemData itemData) {
				final int index = itemData.getIndex();// 获取本地章节到的下标
				final Chapter chapter = shelfItemData.getChapterAt(index);// 获取对应下标的书籍的章节信息
				// Nothing is deleted until the user confirms; the null last argument gives the
				// cancel path no action.
				MessageNotifyToolkit.showConfirmDialog("确认",// 提醒用户是否要删除章节
						"要删除" + itemData.getTitle() + "吗？", new Runnable() {
							@Override
							public void run() {
								if (shelfItemData.isFromOnline()) {// 如果是网络书籍
									String savedPath = PATH.getDownloadedChapterPath(shelfItemData, chapter,
											itemData.getQuality());// 获取书籍章节完整路径
									Request request = new Request(
											shelfItemData.getBookId(),
											chapter.getChapterIndex(),
											null, null, itemData.getQuality());// 设置下载请求(已暂停，不传入url和文件保存路径)
									//1.停止下载此章书籍，同时删除下载任务
									DownloadSrvFacade.Instance.stopDownload(request);
									
									//2.取消下载标记
									itemData.setDownloadStatus(MediaStorageStatus.UnDownload);
									
									//3.删除下载的书籍章节文件
									TingFilesToolkit.delete(new File(savedPath));
									
									// The book leaves the download list only once no standard or
									// high-quality file remains; deleting one of several chapters
									// keeps it listed.
									if (!hasItemsDownloadTask(shelfItemData)) {// 文件不存在
										shelfItemData.setShownInDownload(false);// 不再显示在下载列表
										ShelfDataRepo.Instance.updateRemoveFromDownloadList(shelfItemData.getTid());// 删除下载信息
									}
									// In the online branch the row stays in place and is only
									// redrawn as not downloaded.
									notifyAdapterDataChanged();
								} else {
									String chapterPath = chapter.getLocalPath();// 获取书籍路径
									if (!TextUtils.isEmpty(chapterPath)) {
										TingFilesToolkit.delete(new File(chapterPath));// 删除章节
									}
									// For local books the chapter list is rebuilt from the files
									// left in the folder, so the deleted row disappears and later
									// rows can shift up.
									ShelfItemData clonedShelfItem = LocalMediaDataLoader.generateShelfItemDataFromDir(shelfItemData.getLocalPath());// 生成新的已删章节的书籍信息
									shelfItemData.setChapterList(clonedShelfItem.getChapterList());// 设置书籍信息
									// Keeps the page the footer currently shows, so the reload
									// stays on that page.
									selectedPageIndex = playlistAdapter.getFooterPageIndex();// 设置FooterIndex
									refreshAdapter(quality);// 刷新适配器
								}
							}
						}, null);
			}
		});
		//当点击暂停
		playlistAdapter.setOnItemPauseActionHandler(new Action<PlaylistItemData>() {
			@Override
			public void execute(PlaylistItemData itemData) {
				// Pauses the shared player whichever row raised the action, then redraws the rows.
				TingPlayerService srv = AppModule.getPlayerService();
				srv.pause();
				notifyAdapterDataChanged();
			}
		});
		//点击开始下载
		playlistAdapter.setOnBeginDownloadActionHandler(new Action<PlaylistItemData>() {
			@Override
			public void execute(final PlaylistItemData playlistItem) {
				// A confirmation is shown only when a mobile connection is present and traffic
				// protection is on; otherwise the download starts at once.
				if (InternetStateMgr.getInstance(null).hasMobile()
						&& PlayerBehavior.isTrafficProtectionEnable()) {
					MessageNotifyToolkit.showConfirmDialog(R.string.tip_confirm_title,
							R.string.trafficprotection_confirm_download, new Runnable() {
								@Override
								public void run() {
									onDownloadPlaylistItem(playlistItem);
								}
							}, null);
				} else {
					onDownloadPlaylistItem(playlistItem);
				}
			}
		});
		//结束下载
		playlistAdapter.setOnEndDownloadActionHandler(new Action<PlaylistItemData>() {
			
			@Override
			public void execute(PlaylistItemData playlistItem) {
				int chapterIndex = playlistItem.getIndex();
				int quality = playlistItem.getQuality();
				// A request without URL or save path is enough to identify the task by book,
				// chapter index and quality.
				Request downloadRequest = new Request(
						shelfItemData.getBookId(), chapterIndex,
						null, null, quality);
				// 停止下载	
				DownloadSrvFacade.Instance.stopDownload(downloadRequest);
			}
		});
		//点击分享
		playlistAdapter.setOnItemShareActionHandler(new Action<PlaylistItemData>() {

			@Override
			public void execute(PlaylistItemData itemData) {
				// Local books get a tip toast instead of being shared.
				if (!shelfItemData.isFromOnline()) {
					MessageNotifyToolkit.showTipToast(R.string.tip_confirm_title,
							R.string.tip_share_nothingtolocal, null);
				} else {
					ShareModule.shareShelfItemData(shelfItemData);
				}
			}
		});
		//更新footer
		playlistAdapter.setFooterDataModel(new SimplePageFooter.DataModel(new Runnable() {
			@Override
			public void run() {
				int pageIndex = getPageFooterIndex();//获得Footer的页码
				if (shelfItemData.isNeedFetchAllChapters()) {
					// Page indices are zero-based; previous and next step one from the page the
					// footer shows.
					onChoosePlaylistPageTemp(pageIndex - 1);
				} else {
					onChoosePlaylistPageFromLocal(pageIndex - 1);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				int pageIndex = getPageFooterIndex();
				if (shelfItemData.isNeedFetchAllChapters()) {
					onChoosePlaylistPageTemp(pageIndex + 1);									
				} else {
					onChoosePlaylistPageFromLocal(pageIndex + 1);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// The dialog's own buttons are hidden; the scheduled view's runnable raises the
				// yes action, so choosing a page both confirms and navigates.
				final SaAlertDialog dlg = new SaAlertDialog(getContext());
				final ChaptersScheduledView dlgView = new ChaptersScheduledView(getContext(), 
						shelfItemData.getChaptersNum(), new Runnable() {

							@Override
							public void run() {
								dlg.raiseYesAction();
							}
							
						});
				dlg.hideButtons();
				dlg.configText(R.string.tip_page_nav_btn, R.string.tip_page_nav_btn);
				dlg.alterCustomView(dlgView);
				dlg.configYesButton(R.string.tip_dlg_ok, new Runnable() {
					@Override
					public void run() {
						// The checked id is one-based: a checked id of 3 loads zero-based page 2.
						int pageIndex = dlgView.getCheckedId() - 1;
						if (shelfItemData.isNeedFetchAllChapters()) {
							onChoosePlaylistPageTemp(pageIndex);									
						} else {
							onChoosePlaylistPageFromLocal(pageIndex);
						}
					}
				});
				dlg.configNoButton(R.string.tip_dlg_cancel, new Runnable() {
					@Override
					public void run() {
					}
				});
				dlg.show();
			}
		}));
	}

	/**
	 * Requires free storage first, then resolves the row's chapter index to a Chapter, marks the
	 * book as shown on the shelf and in downloads, stores it, and passes a request with URL and
	 * save path to the download facade.
	 */
	protected void onDownloadPlaylistItem(final PlaylistItemData playlistItem) {
		if (!TingFilesToolkit.hasStorageSpaceFree()) {
			MessageNotifyToolkit.showNoFreeSpaceToast();		
		} else if (shelfItemData.isNeedFetchAllChapters()) {
			// When the full chapter list is still missing it is fetched first, since getChapterAt
			// and the URL and path builders need the Chapter for this index.
			MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData, new TupleAction<List<Chapter>, Integer>() {

				@Override
				public void execute(List<Chapter> chapters, Integer position) {
					// A null list shows the network-error picture and no download starts.
					if (chapters == null) {
						showEmptyIndicator();
					} else {
						shelfItemData.loadChaptersFrom(chapters);
						shelfItemData.setShownInShelf(true);
						shelfItemData.setShownInDownload(true);
						ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);
						int chapterIndex = playlistItem.getIndex();
						Chapter chapter = shelfItemData.getChapterAt(chapterIndex);
						String savedPath = PATH.getDownloadedChapterPath(
								shelfItemData, chapter, playlistItem.getQuality());
						String chapterUrl = shelfItemData.combineRemoteUrl(
								chapter, playlistItem.getQuality());
						Request downloadRequest = new Request(
								shelfItemData.getBookId(), chapterIndex,
								chapterUrl, savedPath, playlistItem.getQuality());// 请求下载(未下载,传入url和保存路径)
						DownloadSrvFacade.Instance
								.startDownload(downloadRequest, true);// 开始下载
					}
				}
			});
		} else {
			int chapterIndex = playlistItem.getIndex();// 获取本地下标
			Chapter chapter = shelfItemData.getChapterAt(chapterIndex);// 获取下标对应的章节信息对象
			shelfItemData.setShownInDownload(true);// 设置显示在下载
			shelfItemData.setShownInShelf(true);// 设置显示在书架
			ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData, false);
			String savedPath = PATH.getDownloadedChapterPath(shelfItemData, chapter, playlistItem.getQuality());// 获取书籍路径
			String chapterUrl = shelfItemData.combineRemoteUrl(chapter, playlistItem.getQuality());// 获取书籍url
			Request downloadRequest = new Request(shelfItemData.getBookId(),// 下载指定书籍
					chapterIndex, chapterUrl, savedPath, playlistItem.getQuality());// 请求下载(未下载,传入url和保存路径)
			DownloadSrvFacade.Instance
					.startDownload(downloadRequest, true);// 开始下载
		}
	}

	public void setSwitchMenuState(Runnable onSwitchMenuState) {
		this.onSwitchMenuState = onSwitchMenuState;
	}

	protected void switchMenuState() {
		onSwitchMenuState.run();
	}

	//单击选择播放章节函数
	public void onPlayChapter(final int chapterIndex, final String title) {
		// Asks before switching only when the player holds a bag, is playing, and that bag is
		// another book; in every other case the chapter plays at once. Example: book A playing and
		// a row of book B tapped shows the dialog, a paused book A does not.
		TingPlayerService srv = AppModule.getPlayerService();
		if (srv.hasMediaBag()
				&& srv.isPlaying()
				&& !ShelfItemData.isSameBook(srv.getCurrentPlayBag(),
						shelfItemData)) {
			if (srv.isPlaying()) {
				String tip = AppModule.getString(R.string.tip_confirm_switchbooks);
				String dlgTitle = AppModule.getString(R.string.tip_confirm_title2);
				final SaAlertDialog dlg = new SaAlertDialog(getContext());
				// The dialog shows the chapter title; only the yes button starts playback.
				dlg.configText(dlgTitle, title, tip);
				dlg.configYesButton(R.string.tip_dlg_ok, new Runnable() {
					@Override
					public void run() {
						onPlayChapterDirect(chapterIndex, title);
					}
				});
				dlg.configNoButton(R.string.tip_dlg_cancel, null);
				dlg.show();
			} else {
				onPlayChapterDirect(chapterIndex, title);
			}
		} else {
			onPlayChapterDirect(chapterIndex, title);
		}
	}

	/**
	 * Plays on the shared player service and keeps the stored position only when the same chapter
	 * is chosen again; local books always stop the player first, online books stop it only when
	 * the chapter changes.
	 */
	private void onPlayChapterDirect(final int chapterIndex, final String title) {//chapterIndex,点击音乐下标;title,点击音乐的名字；
		TingPlayerService srv = AppModule.getPlayerService();
		if (!shelfItemData.isFromOnline()) {
			srv.stop();
			if (shelfItemData.getLastPlayIndex() != chapterIndex) {
				// Another chapter starts from 0; choosing the last played chapter again resumes
				// from its stored position.
				shelfItemData.setPosition(0);
			}
			shelfItemData.setLastPlayIndex(chapterIndex);
			srv.play(new PlayTask(shelfItemData));
		} else {
			// onChangeMediaCtlTitle must be set before an online chapter is played, since it is
			// called without a check.
			onChangeMediaCtlTitle.execute(title);// 初始化显示在播放条上的书籍标题
			if (shelfItemData.isNeedFetchAllChapters()) {
				// The full list is fetched before playback so the PlayTask runs with the loaded
				// chapters; a null list shows the network-error picture and nothing plays.
				MediaDataService.Instance.fetchAllChaptersAsync(shelfItemData, new TupleAction<List<Chapter>, Integer>() {

					@Override
					public void execute(List<Chapter> chapters, Integer position) {
						if (chapters == null) {
							showEmptyIndicator();
						} else {
							shelfItemData.loadChaptersFrom(chapters);
							if (shelfItemData.getLastPlayIndex() != chapterIndex) {
								AppModule.getPlayerService().stop();
								shelfItemData.setPosition(0);
							}
							shelfItemData.setShownInShelf(true);
							shelfItemData.setLastPlayIndex(chapterIndex);
							ShelfDataRepo.Instance.insertOrUpdateShelfItem(shelfItemData);
							TingPlayerService srv = AppModule.getPlayerService();
							shelfItemData.setLastPlayedQuality(playlistFrame.getCurrentListQuality());
							ShelfDataRepo.Instance.updateLastPlayedQuality(shelfItemData);
							srv.play(new PlayTask(shelfItemData));
						}
					}
				});
			} else {
				if (shelfItemData.getLastPlayIndex() != chapterIndex) {
					srv.stop();
					shelfItemData.setPosition(0);
				}
				shelfItemData.setLastPlayedQuality(playlistFrame.getCurrentListQuality());
				ShelfDataRepo.Instance.updateLastPlayedQuality(shelfItemData);
				shelfItemData.setLastPlayIndex(chapterIndex);// 设置最后播放的书籍下标
				srv.play(new PlayTask(shelfItemData));
			}
		}
	}
	
	/**
	 * Takes the chapter index and title straight from the row, which the play handler uses while
	 * the full chapter list is not yet held.
	 */
	protected void onPlayChapter(
			PlaylistItemData playlistItem) {
		int chapterIndex = playlistItem.getIndex();
		String title = playlistItem.getTitle();
		onPlayChapter(chapterIndex, title);
	}

	@Override
	public String getViewId() {
		return "playlist_view";
	}

	/**
	 * pageIndex and position give the page to load and the row to scroll to; a quality of -1
	 * becomes 1. Example: (item, 2, 5, -1) stores page 2 and quality 1, then loads page 2 and
	 * scrolls to row 5.
	 */
	public void setCurrentShelfItem(final ShelfItemData shelfItemData, int pageIndex, 
			final int position, int quality) {
		this.listPosition = position;
		this.selectedPageIndex = pageIndex;
		this.quality = (quality == -1) ? 1 : quality;
		this.shelfItemData = shelfItemData;
		this.playlistAdapter.setPlayBag(shelfItemData);
		// Only stored books that still need their full list are lazily loaded here; temporary
		// online items get their pages through the media service.
		if (!shelfItemData.isTempFromOnline() && shelfItemData.isNeedFetchAllChapters()) {
			ShelfDataRepo.Instance.lazyLoadChaptersWithAutoDownload(shelfItemData);// 懒加载
		}
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				// Reads the field, so the task sees the mapped quality rather than the raw
				// argument.
				refreshAdapter(PlaylistView.this.quality);
				setListPosition(position);
			}
		});
	}

	/**
	 * Stores the quality and reloads selectedPageIndex, choosing the remote or local path by where
	 * the book comes from.
	 */
	public void refreshAdapter(int quality) {
		// Clears any network-error picture left by an earlier failed load.
		hideEmptyIndicator();
		this.quality = quality;
		if (shelfItemData.isFromOnline()) {
			refreshRemoteAdapter();
		} else {
			refreshLocalAdapter();
		}
	}

	private void refreshRemoteAdapter() {
		playlistAdapter.clear();
		if (!shelfItemData.isNeedFetchAllChapters()) {
			refreshRemoteAdapterFromLocal();
		} else {
			refreshRemoteAdapterTemp();
		}
	}

	private void refreshRemoteAdapterFromLocal() {
		int pageIndex = getPlayedPositionPageIndex();
		onChoosePlaylistPageFromLocal(pageIndex);
	}

	private void refreshRemoteAdapterTemp() {
		// The loading indicator is hidden in both outcomes of the callback.
		AppModule.showIndicator(R.string.tip_loading);
		MediaDataService.Instance.fetchChaptersMetaAsync(shelfItemData.getBookId(), new Action<RemoteMediaMeta>() {
			@Override
			public void execute(RemoteMediaMeta mediaMeta) {
				AppModule.hideIndicator();
				if (mediaMeta == null) {
					showEmptyIndicator();
				} else {
					// The total is stored as both chaptersNum and knownMaxChapters; chaptersNum
					// later feeds the local footer and the jump dialog.
					int chaptersNum = mediaMeta.getTotalChapterNum();
					shelfItemData.setChaptersNum(chaptersNum);
					shelfItemData.setKnownMaxChapters(chaptersNum);
					shelfItemData.setTitle(mediaMeta.getMediaName());// 设置书籍标题
					shelfItemData.setAutoUrl(mediaMeta.isAutoPath());// 设置是否为自动章节路径
					shelfItemData.setmUpdateState(mediaMeta.isUpdating() ? 1 : 0);// 设定书籍更新状态
					shelfItemData.setCoverUrl(mediaMeta.getCoverUrl());// 设置书籍封面外网地址
					shelfItemData.setIntroduce(mediaMeta.getIntroduce());// 设置书籍简介
					// A nonzero flag marks high-quality files; without it the page loads force
					// quality to 0.
					shelfItemData.setHasHighQuality(mediaMeta.getHasHighQuality() != 0); // 用于解析音频品质
					shelfItemData.setAuthor(mediaMeta.getAuthor());// 获取书籍作者
					shelfItemData.setCommentsNum(mediaMeta.getCommentsNum());// 评论数量
					// The listener receives the filled item before the page is loaded.
					updateFromTempMediaInfo(shelfItemData);
					// The callback is empty, so only the side effect of fetching the cover is
					// used.
					ShelfDataRepo.Instance.fetchCoverAsync(shelfItemData.getTitle(), shelfItemData.getCoverUrl(), new Action<String>() {
						@Override
						public void execute(String savedPath) {
						}
					});
					// Loads the remembered page, so a refresh keeps the page the user was on.
					onChoosePlaylistPageTemp(selectedPageIndex);
				}
			}
		});
	}

	public void updateFromTempMediaInfo(ShelfItemData shelfItemData) {
		onTempMediaInfoArrive.execute(shelfItemData);
	}

	public void setOnUpdateFromTempMediaInfo(Action<ShelfItemData> onTempMediaInfoArrive) {
		this.onTempMediaInfoArrive = onTempMediaInfoArrive;
	}
	/**
	 * Clears the adapter at once on the calling thread, builds the rows from chapters the item
	 * holds on a worker, then publishes rows and footer data on the dispatcher.
	 */
	public void onChoosePlaylistPageFromLocal(final int currentPageIndex) {
		selectedPageIndex = currentPageIndex;
		playlistAdapter.clear();
		ParallelOperator.doAsync(new Runnable() {			
			@Override
			public void run() {
				// Changes the shared quality field, so later refreshes and downloads for this book
				// also use standard quality.
				if (!shelfItemData.getHasHighQuality()) {
					quality = 0;
				}
				playlistFrame.setCurrentListQuality(quality);
LogRoot.debug("spy_tr", "update onChoosePlaylistPageFromLocal  updateListTitle()");				
				playlistFrame.updateListTitle();
				List<Chapter> chapters = shelfItemData.fetchChaptersByPage(currentPageIndex);
				final List<PlaylistItemData> playlistItems = new ArrayList<PlaylistItemData>();
				int chapterNum = chapters.size();
				for (int i = 0; i < chapterNum; i++) {
					Chapter chapter = chapters.get(i);
					//chapterNum表示chapters的数量
					PlaylistItemData playlistItemData = new PlaylistItemData(shelfItemData.getBookId());
					
					playlistItemData.setTitle(shelfItemData.combineChapterName(chapter));
					playlistItemData.setIndex(chapter.getChapterIndex());
					playlistItemData.setDuration(chapter.getDuration());
					playlistItemData.setChapterEntity(chapter);
					// Example: quality 0 shows getFileSize, quality 1 shows getFileSizeHigh.
					playlistItemData.setFilesize(quality == 0 ?
							chapter.getFileSize() : chapter.getFileSizeHigh());
					playlistItemData.setQuality(quality);
					playlistItems.add(playlistItemData);
				}
				AppModule.runOnDispatcher(new Runnable() {
					@Override
					public void run() {
						playlistAdapter.setPlaylistItemsData(playlistItems);
						playlistAdapter.setCurentFooterData(currentPageIndex, shelfItemData.getChaptersNum());
						notifyAdapterDataChanged();
						// The pending scroll target is used once and reset, so later page turns
						// open at the top row.
						setListPosition(listPosition);
						listPosition = 0;// 重置位置
					}
				});
			}
		});
	}

	/**
	 * Unlike the local builder, this keeps the old rows visible until the fetched page arrives.
	 */
	private void onChoosePlaylistPageTemp(final int pageIndex) {
		selectedPageIndex = pageIndex;
		MediaDataService.Instance.fetchChaptersAsync(shelfItemData, pageIndex, new TupleAction<List<Chapter>, Integer>() {
			@Override
			public void execute(List<Chapter> chapters, final Integer totalNum) {
				final List<PlaylistItemData> playlistItems = new ArrayList<PlaylistItemData>();
				if (!shelfItemData.getHasHighQuality()) {
					quality = 0;
				}
				playlistFrame.setCurrentListQuality(quality);
LogRoot.debug("spy_tr", "update onChoosePlaylistPageTemp updateListTitle()");					
				playlistFrame.updateListTitle();
				for (Chapter chapter : chapters) {
					PlaylistItemData playlistItemData = new PlaylistItemData(shelfItemData.getBookId());
					playlistItemData.setTitle(shelfItemData.combineChapterName(chapter));
					playlistItemData.setIndex(chapter.getChapterIndex());
					playlistItemData.setDuration(chapter.getDuration());
					playlistItemData.setChapterEntity(chapter);
					playlistItemData.setFilesize(quality == 0 ?
							chapter.getFileSize() : chapter.getFileSizeHigh());
					playlistItemData.setQuality(quality);
					playlistItems.add(playlistItemData);
					// Each fetched chapter is also stored in the item under its chapter index, so
					// getChapterAt can resolve rows of this page later.
					shelfItemData.addChapterInfo(chapter.getChapterIndex(), chapter);
					shelfItemData.hasDataNewest = true;
				}
				AppModule.runOnDispatcher(new Runnable() {
					@Override
					public void run() {
						// The footer takes the total returned with the page rather than the item's
						// chaptersNum.
						playlistAdapter.setCurentFooterData(pageIndex, totalNum);
						playlistAdapter.setPlaylistItemsData(playlistItems);
						notifyAdapterDataChanged();
						setListPosition(listPosition);
						listPosition = 0;
					}
				});
			}
		});
	}

	private void refreshLocalAdapter() {
		int pageIndex = getPlayedPositionPageIndex();
		onChoosePlaylistPageFromLocal(pageIndex);
	}

	/**
	 * Previous and next step from this footer page rather than from selectedPageIndex.
	 */
	private int getPageFooterIndex() {
		return playlistAdapter.getPageFooterIndex();
	}

	/**
	 * Returns selectedPageIndex, the page last requested, not a page worked out from the play
	 * position.
	 */
	public int getPlayedPositionPageIndex() {
		return selectedPageIndex;
	}

	/**
	 * The play-state callbacks are left empty.
	 */
	@Override
	public void onMediaPrepared(long totalPlayTime) {
	}

	@Override
	public void onMediaError(int what, int extra) {

	}

	@Override
	public void onBufferingProgressChanged(int progress) {
	}

	@Override
	public void onSeekCompleted() {

	}

	@Override
	public void onMediaEnd() {

	}

	@Override
	public void onPlayerStateChanged(int state) {

	}

	@Override
	public void onPlayBagEnd() {

	}

	@Override
	public void onCreate() {
		// Download observation spans onCreate to onDisposeView, so progress reaches the adapter
		// even while the view is inactive.
		DownloadSrvFacade.Instance.addDownloadObserver(this);
	}

	@Override
	public void onActive() {
		TingPlayerService srv = AppModule.getPlayerService();
		// Registration follows the active state and is removed in onDeactive; the two calls must
		// stay paired.
		srv.registerPlayStateObserver(this);
	}

	@Override
	public void onDeactive() {
		TingPlayerService srv = AppModule.getPlayerService();
		srv.unregisterPlayStateObserver(this);
	}

	@Override
	public void onDisposeView() {
		DownloadSrvFacade.Instance.removeDownloadObserver(this);
	}

	/**
	 * Posting to the dispatcher lets worker threads and callbacks call this.
	 */
	private void setListPosition(final int position) {
		AppModule.runOnDispatcher(new Runnable() {			
			@Override
			public void run() {
				lvPlaylist.setSelection(position);
			}
		});
	}

	/**
	 * Posted to the dispatcher, so callbacks on any thread can use it.
	 */
	public void notifyAdapterDataChanged() {
		AppModule.runOnDispatcher(new Runnable() {
			@Override
			public void run() {
				playlistAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPlayPositionChanged(int totalTime, long currentTime) {
	}

	@Override
	public void onPreparing(DownloadTask task) {
		// Each download callback hands the task to the adapter, which updates the matching row.
		playlistAdapter.notifyDownloadItemPreparing(task);
	}

	@Override
	public void onStart(DownloadTask task) {
		playlistAdapter.notifyDownloadItemStart(task, true);
	}

	@Override
	public void onDownloadProgressChanged(DownloadTask task,
			long downloadedSize, long totalLength) {
		playlistAdapter.notifyDownloadItemProgressChanged(task, downloadedSize,
				totalLength);
	}

	@Override
	public void onCompleted(DownloadTask task) {
		playlistAdapter.notifyDownloadItemCompleted(task);
	}

	@Override
	public void onPrepared(DownloadTask task, long totalLength) {

	}

	@Override
	public void onInterrupted(DownloadTask task, Exception e) {
		playlistAdapter.notifyDownloadItemInterrupted(task);
	}

	/**
	 * Loads the page that holds a chapter and scrolls to its row within that page. Example with 30
	 * per page: chapter 75 is on page 75 / 30 = 2, row 75 - 60 = 15.
	 */
	public void showFitablePageByChapterIndex(int chapterIndex) {
		int pageIndex = chapterIndex / CONSTANTS.ItemsPerPageNum;//32/30 = 1
		if (shelfItemData.isNeedFetchAllChapters()) {
			onChoosePlaylistPageTemp(pageIndex);
		} else {
			onChoosePlaylistPageFromLocal(pageIndex);//显示章节所在页
		}
		int position = chapterIndex - pageIndex * CONSTANTS.ItemsPerPageNum;//32-1*30=2
		setListPosition(position);//定位到章节在页内的位置
	}

	public void setOnChangeMediaCtlTitle(
			Action<String> onChangeMediaCtlTitle) {
		this.onChangeMediaCtlTitle = onChangeMediaCtlTitle;
	}

	@Override
	public void onHeartTicked() {

	}

	public int getCurrentPageItemsCount() {
		// Counts the data rows the adapter holds for the current page.
		return playlistAdapter.getDataItemsCount();
	}

	public void setDropdownMenuEnable(boolean enabled) {
		lvPlaylist.setDropdownEnable(enabled);
	}

	public void refreshCurrentPage() {
		// The refresh button calls this to reload selectedPageIndex with the current quality.
		refreshAdapter(quality);
	}

	@Override
	public void onMediaPreparing() {

	}
	
	public void showEmptyIndicator() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivEmpty.setVisibility(View.VISIBLE);
				ivHolder.setImageResource(R.drawable.img_network_err);
			}
		});
	}

	public void hideEmptyIndicator() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivEmpty.setVisibility(View.GONE);
				ivHolder.setImageBitmap(null);
			}
		});
	}
}
