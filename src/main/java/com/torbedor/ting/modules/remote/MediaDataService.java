/*
 * Fetches a book's metadata and its chapter lists through one shared FlexDownloadCache, parses the
 * returned bytes as UTF-8 JSON and hands the results to caller callbacks. Instance is the only
 * object, since the constructor is private. Each fetch passes null to its callback when no bytes
 * arrive; when parsing fails it deletes that URL's cache entry, so the next call downloads again.
 * The page and whole-book fetches both compute a 1-based inclusive chapter range and delegate to
 * the range overload, whose URL is also the cache key that invalideCacheBookInfoCache removes.
 */
package com.torbedor.ting.modules.remote;

import android.text.TextUtils;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.TimeToolkit;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.base.UrlParamsToolkit;
import com.torbedor.ting.base.cache.FlexDownloadCache;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.data.RemoteMediaMeta;
import com.torbedor.ting.modules.data.entity.Chapter;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tiger.unfamous.R;

public class MediaDataService {
	public static final MediaDataService Instance = new MediaDataService();
	
	private FlexDownloadCache networkSrv = FlexDownloadCache.getInstance("media_data_service");
	
	private MediaDataService() {
		networkSrv.CacheExpiredTime = 600000L;// 10分钟
	}
	
	public void invalideCacheBookInfoCache(ShelfItemData shelfItem) {
		// Only online shelf items are cleared; the URLs are built with the same EndPoints calls
		// the fetch methods use, so they hit the same cache keys.
		if (shelfItem.isFromOnline()) {
			String bookId = shelfItem.getBookId();
			String url = OnlineConfiguration.EndPoints.getMediaMetaQueryUrl(bookId);
			networkSrv.invalideCache(url);
			
			// These keys must match the ranges used by fetchAllChaptersAsync (1 to count) and
			// the first page request (1 to 30); other page ranges stay cached.
			int beginIndex = 1;
			int endIndex = shelfItem.getChaptersNum();
			url = OnlineConfiguration.EndPoints.getChaptersInfo(shelfItem.getBookId(), beginIndex,
					endIndex);
			
			networkSrv.invalideCache(url);
			
			beginIndex = 1;
			endIndex = CONSTANTS.ItemsPerPageNum;
			url = OnlineConfiguration.EndPoints.getChaptersInfo(shelfItem.getBookId(), beginIndex,
					endIndex);
			
			networkSrv.invalideCache(url);
		}
	}
	
	public void fetchChaptersMetaAsync(String bookId, final Action<RemoteMediaMeta> onDataArrive) {
		final String url = OnlineConfiguration.EndPoints.getMediaMetaQueryUrl(bookId);
		networkSrv.useCacheOrDownloadRawResult(url, new Action<byte[]>() {
			@Override
			public void execute(byte[] raw) {
				if (raw == null) {
					onDataArrive.execute(null);
				} else {
					try {
						String content;
						content = new String(raw, "utf-8");
						JSONObject jsonObj = new JSONObject(content);
						
						// getString and getInt throw when a key is missing or has the wrong type,
						// so every field except introduce is required; any failure goes to the
						// catch, which drops the cached bytes and reports null.
						String bookId = jsonObj.getString("id");
						String classId = jsonObj.getString("classid");
						String title = jsonObj.getString("title");
						int commentsNum = jsonObj.getInt("plnum");
						String declaimer = jsonObj.getString("Declaimer");
						
						int totalChapterNum = jsonObj.getInt("Counts");
						boolean isAutoUrl = jsonObj.getInt("Autopath") == 1;
						// isUpdating is true for every Serial value other than the literal
						// compared here.
						boolean isUpdating = !"完结".equals(jsonObj.getString("Serial"));
						
						String coverUrl = jsonObj.getString("cover");
						int hasHighQuality = jsonObj.getInt("isflow");
						
						String introduce = "";
						if (jsonObj.has("introduce")) {
							introduce = jsonObj.getString("introduce");
						}
						
						RemoteMediaMeta mediaMeta = new RemoteMediaMeta();
						mediaMeta.setAuthor(declaimer);
						mediaMeta.setAutoPath(isAutoUrl);
						mediaMeta.setBookId(bookId);
						mediaMeta.setClassId(classId);
						mediaMeta.setMediaName(title);
						mediaMeta.setCommentsNum(commentsNum);
						mediaMeta.setTotalChapterNum(totalChapterNum);
						mediaMeta.setUpdating(isUpdating);
						mediaMeta.setCoverUrl(coverUrl);
						mediaMeta.setHasHighQuality(hasHighQuality);
						mediaMeta.setIntroduce(introduce);
						
						onDataArrive.execute(mediaMeta);
					} catch (Exception ex) {
						LogRoot.error("tr", ex);
						networkSrv.deleteCache(url);
						onDataArrive.execute(null);
					}
				}
			}
		});
	}
	
	public void fetchChaptersAsync(final ShelfItemData shelfItem, final int beginIndex,
			final int endIndex, final TupleAction<List<Chapter>, Integer> onDataArrive) {
		// The indicator is hidden on every path: directly when no bytes arrive, otherwise in the
		// finally after parsing.
		AppModule.showIndicator(R.string.tip_prepare_chapters);
		final String url = OnlineConfiguration.EndPoints.getChaptersInfo(shelfItem.getBookId(),
				beginIndex, endIndex);
		
		networkSrv.useCacheOrDownloadRawResult(url, new Action<byte[]>() {
			@Override
			public void execute(byte[] raw) {
				if (raw == null) {
					AppModule.hideIndicator();
					// The second value tells the outcomes apart: -1 when nothing was downloaded, 0
					// when parsing failed, otherwise the book's total from num.
					onDataArrive.execute(null, -1);
				} else {
					// delivered keeps an exception thrown inside the success callback from causing
					// a second, null callback; the cache entry is still deleted in that case.
					boolean delivered = false;
					try {
						String content;
						content = new String(raw, "utf-8");
						JSONObject jsonObj = new JSONObject(content);
						int totalChaptersNum = jsonObj.getInt("num");
						
						String sizeStr = jsonObj.getString("Size");
						String[] sizes = sizeStr.split("\\|");
						
						String highSizeStr = jsonObj.getString("HSize");
						String[] highSizes = highSizeStr.split("\\|");
						
						// The range is 1-based and inclusive while chapter indexes are 0-based,
						// e.g. a request for 31..60 yields indexes 30..59.
						int fetchedEndIndex = endIndex - 1;
						
						List<Chapter> chapters = new ArrayList<Chapter>();
						// Auto-URL books get index-only chapters; no names or URLs are read from
						// this response for them.
						if (shelfItem.isAutoUrl()) {
							for (int i = beginIndex - 1; i <= fetchedEndIndex; ++i) {
								Chapter chapter = new Chapter();
								chapter.setChapterIndex(i);
								
								chapters.add(chapter);
							}
						} else {
							String chaptersStr = jsonObj.getString("Musicpath");
							// Without this, the first split segment would be empty, valuePair[1]
							// would throw and the whole fetch would fail.
							if (chaptersStr.startsWith("\n")) {
								chaptersStr = chaptersStr.substring(1, chaptersStr.length());
							}
							
							String[] chaptersSegments = chaptersStr.split("\n");
							int chapterIndex = beginIndex - 1;
							
							for (String chapterStr : chaptersSegments) {
								Chapter chapter = new Chapter();
								
								// Each line is name|url; the name goes through
								// UrlParamsToolkit.tryDecode and one URL prefix is replaced by
								// another before storing. Indexes count up from beginIndex - 1 in
								// line order, however many lines there are.
								String[] valuePair = chapterStr.split("\\|");
								
								chapter.setChapterName(UrlParamsToolkit.tryDecode(valuePair[0]));
								String mediaUrl = valuePair[1];
								mediaUrl = mediaUrl.replace(
										"http://wp.audio-cdn.example/nsp/geturl.php?path=/",
										"http://d.audio-cdn.example/media/");
								chapter.setRemoteUrl(mediaUrl);
								chapter.setChapterIndex(chapterIndex++);
								
								chapters.add(chapter);
							}
						}
						
						int nChapters = chapters.size();
						
						// Size, HSize and Duration are pipe-separated lists matched to chapters by
						// position; the min keeps a longer or shorter list in range, and an empty
						// or unparsable entry only skips that chapter.
						int sizesCount = Math.min(nChapters, sizes.length);
						for (int i = 0; i < sizesCount; ++i) {
							try {
								String size = sizes[i];
								if (!TextUtils.isEmpty(size)) {
									long sizeLong = Long.parseLong(size);
									chapters.get(i).setFileSize(sizeLong);
								}
							}
							
							catch (Exception ex) {
								LogRoot.error("tr", ex);
							}
						}
						
						int highSizesCount = Math.min(nChapters, highSizes.length);
						for (int i = 0; i < highSizesCount; ++i) {
							
							try {
								String size = highSizes[i];
								if (!TextUtils.isEmpty(size)) {
									long sizeLong = Long.parseLong(size);
									chapters.get(i).setFileSizeHigh(sizeLong);
								}
							}
							
							catch (Exception ex) {
								LogRoot.error("tr", ex);
							}
						}
						
						// Duration is optional; each entry is converted by
						// TimeToolkit.mediaStringToTime.
						if (jsonObj.has("Duration")) {
							String durationStr = jsonObj.getString("Duration");
							String[] durations = durationStr.split("\\|");
							
							int durationCount = Math.min(durations.length, nChapters);
							for (int i = 0; i < durationCount; ++i) {
								
								try {
									String duration = durations[i];
									if (!TextUtils.isEmpty(duration)) {
										long durationLong = TimeToolkit.mediaStringToTime(duration);
										chapters.get(i).setDuration(durationLong);
									}
								}
								
								catch (Exception ex) {
									LogRoot.error("tr", ex);
								}
							}
						}
						
						delivered = true;
						onDataArrive.execute(chapters, totalChaptersNum);
					} catch (Exception ex) {
						LogRoot.error("tr", ex);
						networkSrv.deleteCache(url);
						if (!delivered) {
							onDataArrive.execute(null, 0);
						}
					}
					
					finally {
						AppModule.hideIndicator();
					}
				}
			}
		});
	}
	
	public void fetchChaptersAsync(final ShelfItemData shelfItem, final int pageIndex,
			final TupleAction<List<Chapter>, Integer> onDataArrive) {
		// pageIndex is 0-based; with 30 items per page, page 1 asks for 31..60, and for a
		// 45-chapter book that is clamped to 31..45.
		int beginIndex = pageIndex * CONSTANTS.ItemsPerPageNum + 1;
		int endIndex = (pageIndex + 1) * CONSTANTS.ItemsPerPageNum;
		
		int maxIndex = shelfItem.getChaptersNum();
		if (endIndex > maxIndex) {
			endIndex = maxIndex;
		}
		
		fetchChaptersAsync(shelfItem, beginIndex, endIndex, onDataArrive);
	}
	
	public void fetchAllChaptersAsync(final ShelfItemData shelfItem,
			final TupleAction<List<Chapter>, Integer> onDataArrive) {
		// When the recent-fetch check passes, the callback gets (null, -1), the same signal as a
		// failed download.
		if (hasChaptersRecentFetched(shelfItem)) {
			onDataArrive.execute(null, -1);
		} else {
			int beginIndex = 1;
			// The end is the chapter count, e.g. 45 chapters requests 1..45; auto-URL
			// books then produce indexes 0..44.
			int endIndex = shelfItem.getChaptersNum();
			fetchChaptersAsync(shelfItem, beginIndex, endIndex, onDataArrive);
		}
	}
	
	private boolean hasChaptersRecentFetched(final ShelfItemData shelfItem) {
		return false;
	}
}
