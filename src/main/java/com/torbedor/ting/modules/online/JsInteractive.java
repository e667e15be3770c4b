/*
 * Serves the page shown in a TingWebView by opening app screens, reading and changing shelf and
 * account data, and checking for app updates. Some methods report back by loading javascript: URLs
 * that call named functions in the page. The update path runs from CheckAppUpgrade to doUpgrade,
 * then downloadAndInstall, then isSignedAsSelf. The static hasDownloading flag stops a second
 * update check while a download runs. Work that touches the web view or dialogs is posted through
 * AppModule.runOnDispatcher.
 */
package com.torbedor.ting.modules.online;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.seldato.socialfactory.FeedbackAgent;
import com.torbedor.componments.account.AccountRepo;
import com.torbedor.componments.account.EnumAccountChanged;
import com.torbedor.componments.account.TorbeDorAccount;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.ChannelObjects;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.base.net.http.IFileDownloadEventsHandler;
import com.torbedor.ting.base.net.http.liteserver.CacheProxyHandler;
import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.account.TingAccount;
import com.torbedor.ting.modules.account.TingInitAccountWorkflow;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.config.PlayerBehavior;
import com.torbedor.ting.modules.config.TingSettingActivity;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.modules.data.ShelfDataRepo;
import com.torbedor.ting.modules.data.entity.ShelfItemData;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;
import com.torbedor.ting.modules.playlist.PlaylistActivity;
import com.torbedor.ting.modules.sns.ShareModule;
import com.torbedor.ting.thisversion.ThisVersion;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

import tiger.unfamous.R;

public class JsInteractive {
	public final static String STRING_TRUE = "true";
	public final static String STRING_false = "false";

	private TingWebView webView;
	
	protected long lastAddmediaTime;
	
	/**
	 * The web view is the context for the detail screen and the target of goBack. It also receives
	 * every javascript: callback, so one instance serves one page host.
	 */
	public JsInteractive(TingWebView webView) {
		super();
		this.webView = webView;
	}
	
	public void showToast(final String msg) {
		MessageNotifyToolkit.showToast(msg);
	}
	
	public void saveFav(String bookId, String value) {
	}
	
	public void delFav(String bookId) {
	}
	
	public String getFavs() {
		return "getFavs??";
	}
	
	public String getUserid() {
		return TingAccount.getShantingUserId();
	}
	
	public boolean checkSinaLogin() {
		return false;
	}
	
	public boolean checkQQLogin() {
		return false;
	}
	
	public void shareToSina(String json) {
		json.toString();
	}
	
	public void shareToQQWeibo(String json) {
		json.toString();
	}
	
	public void loginSina() {
		"1".toString();
	}
	
	public void loginQQ() {
		loginSina();
	}
	
	public String getVersionCode() {
		return DeviceData.p3;
	}
	
	/**
	 * Converts the numeric id to its decimal string and falls through to the String overload, so a
	 * page sending 42 opens the same detail as one sending "42".
	 */
	public void OpenMediaDetail(int mediaId) {
		OpenMediaDetail("" + mediaId);
	}
	
	/**
	 * Reuses the stored shelf item when the book is already on the shelf. Otherwise it builds a
	 * temporary online item with class "0", where any nonzero isHighQuality means true, e.g. 2
	 * gives true and 0 gives false.
	 */
	public void OpenMediaDetail(String mediaId, int isHighQuality) {
		String classId = "0";
		ShelfItemData shelfItem = null;
		if (ShelfDataRepo.Instance.hasShelfItemExistByBookId(mediaId)) {
			shelfItem = ShelfDataRepo.Instance.queryShelfItemByBookId(mediaId);
		} else {
			shelfItem = new ShelfItemData();
			shelfItem.setTempFromOnline(true);
			shelfItem.setFromOnline(true);
			shelfItem.setBookId(mediaId);
			shelfItem.setClassId(classId);
			shelfItem.setHasHighQuality(0 != isHighQuality);
		}
		
		Intent detailIntent = new Intent(webView.getActivity(), PlaylistActivity.class);
		// The item object is handed over through ParamsRefPool under "media_meta" rather than as
		// an Intent extra. Only the need_shown_playlist flag travels in the Intent, and only for
		// items shown in the shelf.
		ParamsRefPool.Instance.addParam("media_meta", shelfItem);
		
		if (shelfItem.isShownInShelf()) {
			detailIntent.putExtra("need_shown_playlist", true);
		}
		AppModule.navigateToActivity(detailIntent, 
				R.anim.transition_slide_in_bottom2top, 
				R.anim.transition_slide_out_bottom2top);
	}

	public void OpenMediaDetail(String mediaId) {
		OpenMediaDetail(mediaId, 0);
	}

	/**
	 * Takes its context from AppModule's current activity rather than the web view, and passes the
	 * text as the "keyword" extra.
	 */
	public void OpenSearch(final String msg) {
		Intent searchIntent = new Intent(AppModule.getCurrentActivity(), OnlineSearchActivity.class);
		searchIntent.putExtra("keyword", msg);
		AppModule.navigateToActivity(searchIntent, 
				R.anim.transition_slide_in_bottom2top, 
				R.anim.transition_slide_out_bottom2top);
	}
	
	public void GoBack() {
		webView.goBack();
	}
	
	/**
	 * While an update download is in progress, only a toast is shown. The indicator is then raised
	 * here and hidden on each of the three outcomes: update found, already newest, or any
	 * exception.
	 */
	public void CheckAppUpgrade() {
		if (hasDownloading) {
			MessageNotifyToolkit.showToast("正在下载，请稍候");
			return;
		}
		AppModule.showIndicator(R.string.tip_checkupgrading);
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {

				try {

					final String url = "http://audio-service.example/api/api.php?act=update";
					byte[] data = HttpConnProxy.downloadData(url);
					String json = new String(data);
					// A reply holding an "update" object must carry all four string fields;
					// getString throws on a missing one, which lands in the failure toast. An
					// "ForcedUpdate" value of 1 marks a forced upgrade. Any other value sets it
					// false, and an absent key leaves the field as UpdateInfo sets it.
					JSONObject root = new JSONObject(json);
					UpdateInfo u = new UpdateInfo();
					if (root.has("update")) {
						JSONObject data1 = root.getJSONObject("update");
						u.verName = data1.getString("version_name");
						u.verCodeName = data1.getString("version_code");
						u.downloadUrl = data1.getString("apk_download");
						u.description = data1.getString("intro");
						if (root.has("ForcedUpdate"))
							u.forceUpgrade = 1 == root.getInt("ForcedUpdate");
						AppModule.hideIndicator();
						doUpgrade(u);
					} else {
						AppModule.hideIndicator();
						MessageNotifyToolkit
								.showToast(R.string.tip_upgrade_already_newest);
					}
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
					AppModule.hideIndicator();
					MessageNotifyToolkit
							.showToast(R.string.tip_checkupgrade_failure);
				}
			}
		});
	}
	
	/**
	 * Builds a store details URI from this app's own package name and hands it to
	 * navigateToActivity from a background task.
	 */
	public void RateApp() {
		ParallelOperator.doAsync(new Runnable() {
			
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + AppModule.getContext().getPackageName()));
				AppModule.navigateToActivity(i);
			}
		});
	}
	
	/**
	 * Does nothing when no activity is in front, since the feedback agent needs one.
	 */
	public void FeedBack() {
		Activity self = AppModule.getCurrentActivity();
		if (null == self) 
			return;
		FeedbackAgent agent = new FeedbackAgent(self);
		agent.openFeedback();
	}
	
	/**
	 * Static and posted to the dispatcher because CheckAppUpgrade calls it from a background task.
	 * The dialog is not cancelable, so one of the two buttons must be chosen. "No" exits the app
	 * only for a forced upgrade and otherwise just closes the dialog.
	 */
	public static void doUpgrade (final UpdateInfo updateInfo) {
		AppModule.runOnDispatcher(new Runnable() {

			@Override
			public void run() {
				final SaAlertDialog dlg = new SaAlertDialog(AppModule.getCurrentActivity());
				dlg.configYesButton("立即更新", new Runnable() {

					@Override
					public void run() {
						downloadAndInstall(updateInfo);
					}
					
				});
				dlg.configNoButton("取消", new Runnable() {

					@Override
					public void run() {
						if (updateInfo.forceUpgrade) {
							AppModule.exitApp();
						}
					}
					
				});
				dlg.setButtonNum(2);
				// A null description falls back to a built-in prompt text.
				String desc = null == updateInfo.description ? "有新版本，是否立即更新？" : updateInfo.description;
				dlg.configText("发现新版本", updateInfo.verName, desc);
				dlg.setCancelable(false);
				dlg.show();
			}
		});
	}
	
	/**
	 * Set by the download callbacks at start and preparation and cleared on interruption or
	 * completion. CheckAppUpgrade reads it to refuse a second check.
	 */
	protected static boolean hasDownloading = false; 
	
	// Checks that the archive is this application, signed with the same certificates
	static boolean isSignedAsSelf(Context ctx, String apkPath) {
		// Returns false when the archive cannot be parsed, when either side has no signatures,
		// when the package name differs, or on any exception. Signatures are compared as sets, so
		// order and duplicates do not matter: archive {A,B} against own {B,A} passes, {A} against
		// {A,B} fails.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| self.signatures == null || self.signatures.length == 0) {
				return false;
			}
			if (!ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Object>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Object>(Arrays.asList(self.signatures)));
		} catch (Exception ex) {
			LogRoot.error("tr", ex);
			return false;
		}
	}
	
	/**
	 * Posts a progress notification at 0 of 100 whose tap opens MainNavigationActivity. It then
	 * streams the APK to a fixed path and updates that same notification id until the download
	 * completes or is interrupted.
	 */
	public static void downloadAndInstall(final UpdateInfo updateInfo) {
		Context ctx = AppModule.getContext();
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification(R.drawable.icon_border,
				AppModule.getString(R.string.app_name),
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(ctx.getPackageName(),
				R.layout.layout_notification_download);
		final RemoteViews notificationView = notification.contentView;
		notification.contentView.setProgressBar(R.id.pbDownload, 100, 0, false);
		notification.contentView.setTextViewText(R.id.pbDownloadTitle,
				"正在下载 " + updateInfo.verName);
		Intent notificationIntent = new Intent(ctx, MainNavigationActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		nm.notify(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload, notification);
		
		// Any earlier file at this fixed path is deleted before the download begins.
		final String savedPath = PATH.getSdcardPath()+"/.tr_1625.apk";
		
		File savedFile = new File(savedPath);
		savedFile.delete();
		
		HttpConnProxy.downloadToFileContinueAsync(updateInfo.downloadUrl, savedPath, new IFileDownloadEventsHandler() {
			
			// Only kept so the downloader can read back what it stored through setChannelObjects.
			private ChannelObjects channelObjects;
			private long lastUpdatedTime;
			
			@Override
			public void setHasActived(boolean hasActived) {
			}
			
			@Override
			public void onStart() {
				hasDownloading = true;
			}
			
			@Override
			public void onPreparing() {
				hasDownloading = true;
			}
			
			@Override
			public void onPrepared(long totalLength) {
			}
			
			@Override
			public void onInterrupted(Exception ex) {
				hasDownloading = false;
				Log.i("spy", "download error");
				nm.cancel(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload);
			}
			
			@Override
			public void onDownloadProgressChanged(long downloaded, long totalSize) {
				// Integer percentage from the long byte counts, e.g. 512000 of 2048000 gives 25.
				int progress = (int) (100 * downloaded / totalSize);
				// Refreshes the notification at most once per 300 ms. lastUpdatedTime starts at 0,
				// so the first call always refreshes. Calls at t, t+100 and t+350 refresh at t and
				// t+350 only.
				if (System.currentTimeMillis()
						- lastUpdatedTime >= 300) {
					lastUpdatedTime = System.currentTimeMillis();
					notificationView.setProgressBar(R.id.pbDownload,
							100, progress, false);
					nm.notify(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload, notification);
				}
			}
			
			@Override
			public void onCompleted() {
				hasDownloading = false;
				Log.i("spy", "download completed");
				// A file whose package name or signature set differs from this app is deleted
				// instead of installed, and the user sees the check-failure toast.
				if (!isSignedAsSelf(AppModule.getContext(), savedPath)) {
					new File(savedPath).delete();
					nm.cancel(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload);
					MessageNotifyToolkit.showToast(R.string.tip_checkupgrade_failure);
					return;
				}
				// 开始安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + savedPath), "application/vnd.android.package-archive");
				// Required because the installer is started from the application context rather
				// than an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppModule.navigateToActivityWithAppContext(intent);
				
				// The notification is removed only after the installer intent is sent.
				nm.cancel(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload);
			}
			
			@Override
			public boolean hasActived() {
				return false;
			}
			
			@Override
			public boolean allowDownload() {
				return true;
			}
			
			@Override
			public ChannelObjects getChannelObjects() {
				return channelObjects;
			}
			
			@Override
			public void setChannelObjects(ChannelObjects cho) {
				channelObjects = cho;
			}
		});
	}
	
	public void OpenSetting() {
		AppModule.navigateToActivity(TingSettingActivity.class);
	}
	
	public void ShareApp() {
		AppModule.runOnDispatcher(new Runnable() {
			
			@Override
			public void run() {
				ShareModule.shareApp();
			}
		});
	}
	
	public boolean hasBookExist(long bookId) {
		return hasBookExist(bookId + "");		
	}
	
	public boolean hasBookExist(String bookId) {
		return ShelfDataRepo.Instance.hasShelfItemExistByBookId(bookId);		
	}
	
	public void AddMediaToShelf(int mediaId) {
		AddMediaToShelf(mediaId + "");
	}
	
	/**
	 * Debounces repeated taps: a call within 1000 ms of the last accepted one is dropped silently.
	 * For example, calls at 0, 400 and 1100 ms add the media twice. The timestamp is per instance
	 * and starts at 0, so the first call passes.
	 */
	public void AddMediaToShelf(String mediaId) {
		long timeGap = System.currentTimeMillis() - lastAddmediaTime;
		if (timeGap >= 1000) {
			lastAddmediaTime = System.currentTimeMillis();
			MediaBackgroundDirector.Instance.addMedia2Shelf(mediaId);
		}
	}
	
	public void onNeedUpdateAboutData() {
		AppModule.runOnDispatcher(new Runnable() {
			
			@Override
			public void run() {
				// Sends a label followed by DeviceData.p2, and "V" plus the APK version, to the
				// page's SetAppVersionInfo.
				webView.loadUrl("javascript:SetAppVersionInfo('" + "渠道号:" + DeviceData.p2 + "','V" + CONSTANTS.getApkVer() + "');");
			}
		});
	}
	
	// Escapes text placed inside a single-quoted JavaScript string literal
	private static String escapeForJs(String value) {
		// Null comes back as null, which string concatenation turns into the text null inside the
		// script.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first; otherwise the backslashes added before quotes would be
		// doubled too. For example, a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void onNeedUpdateViewData() {
		AppModule.runOnDispatcher(new Runnable() {

			@Override
			public void run() {
				// With no avatar, a local default image is used. Otherwise the remote URL is
				// appended to the local HTTP proxy's address, built from PlayerBehavior's port and
				// CacheProxyHandler's prefix.
				String avatarUrl = TingAccount.getAvatarUrl();
				if (TextUtils.isEmpty(avatarUrl)) {
					avatarUrl = "http://localhost:9759/pkg_images/default_avatar";
				} else
					avatarUrl = "http://127.0.0.1:" + PlayerBehavior.getHttpProxySrvPort() + CacheProxyHandler.protocolPrefix + avatarUrl;
				// Nickname and avatar are escaped and quoted, while the two gold values are placed
				// as bare script numbers.
				webView.loadUrl("javascript:SetUserName('" + escapeForJs(TingAccount.getNickname()) + "',"
						+ TingAccount.getGoldShanbei() + ", " + TingAccount.getYbGold() + ", '"
						+ escapeForJs(avatarUrl) + "');");
				webView.loadUrl("javascript:SetIsVip('" + TingAccount.getIsVipInt() + "','" + TingAccount.getVipLeftDays2() + "');");
				webView.loadUrl("javascript:SetIsZanZhu('" + TingAccount.getIsPatnerInt() + "');");
				final String userBroadcastText = TingAccount.getUserBroadcastText();
				// The notification text call is skipped entirely for an empty or null broadcast,
				// so the page keeps whatever it showed before.
				if (!TextUtils.isEmpty(userBroadcastText)) {
					webView.loadUrl("javascript:SetNotificationText('" + escapeForJs(userBroadcastText) + "');");
					LogRoot.debug("tr", "onNeedUpdateViewData.forHtml today notice..." + userBroadcastText);
				}
			}

			
		});
	}
	
	/**
	 * The session id is echoed to OnClientDlgChooseYes or OnClientDlgChooseNo so the page can
	 * match each answer to the dialog it asked for.
	 */
	public void ShowDialog(final String dlgSessionId, String title, String content) {
		MessageNotifyToolkit.showConfirmDialog(title, content, new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:OnClientDlgChooseYes('" + dlgSessionId + "');");
			}
			
		}, new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:OnClientDlgChooseNo('" + dlgSessionId + "');");
			}
			
		});
	}
	
	public void signSelf() {
		AppModule.signSelf();
	}
	
	public void ShowIndicator(String msg) {
		AppModule.showIndicator(msg);
	}
	
	public void HideIndicator() {
		AppModule.hideIndicator();
	}
	
	/**
	 * Unlike showToast, ignores null or empty text instead of showing a blank toast.
	 */
	public void ShowToast(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			MessageNotifyToolkit.showToast(msg);
		}
	}
	
	public void deleteOnShelf(String bookId) {
		ShelfDataRepo.Instance.deleteShelfItemByBookId(bookId);
	}
	
	public boolean hasBindQQ() {
		return true;
	}
	
	public boolean hasBindSina() {
		return true;
	}
	
	public void AntiFakeGpuCache() {
		webView.antiFakeGpuCache();
	}

	public void OpenAboutPage() {
		// Loads the remote about page only on Wi-Fi and falls back to a copy in the app's data
		// directory otherwise.
		if (InternetStateMgr.getInstance(AppModule.getContext()).hasWifi()) {
			webView.loadUrl("http://audio-service.example/user2.php?&utpl=about");
		} else {
			webView.loadUrl("file:///data/data/tiger.unfamous/inner_web/about.html");
		}
	}

	public void CertificatePage(String key, String url) {
		OnPageCertificated(key, url);
	}
	
	public void OnPageCertificated(String key) {
		OnPageCertificated(key, key);
	}

	/**
	 * Only the key is used, to drop the web view's pending certificate request. CertificatePage
	 * and the one-argument form both end here.
	 */
	public void OnPageCertificated(String key, String url) {
		LogRoot.info("tr", "OnPageCertificated invoked..." + key);
		webView.removeCertificateRequest(key);
	}

	/**
	 * The account is saved before the Login notice goes out, so listeners reading AccountRepo see
	 * the new one.
	 */
	public void AlterAccount(String name, String userId, String userType) {
		TorbeDorAccount account = new TorbeDorAccount();
		account.setUserName(name);
		account.setUserType(userType);
		account.setUserId(userId);
		AccountRepo.saveAccount(account);
		AccountRepo.notifyAccountChanged(EnumAccountChanged.Login);
	}

	/**
	 * Save, reload, then notify: reloading after saving makes the loaded token the new one before
	 * DataUpdated listeners run.
	 */
	public void setAccountToken(String token) {
		AccountRepo.saveTokenDecryptedData(token);
		AccountRepo.loadAccountToken();
		AccountRepo.notifyAccountChanged(EnumAccountChanged.DataUpdated);
	}

	public void setSinaNick(String nickname) {
		TingAccount.setFriendlyNameSina(nickname);
	}

	public void setQQNick(String nickname) {
		TingAccount.setFriendlyNameQQ(nickname);
	}
	
	public void setPhoneNick(String nickname) {
		TingAccount.setFriendlyNamePhoneNumber(nickname);
	}
	
   public void onNewerAccountCreated() {
		ThisVersion.setOldAccountTransfered(true);
	}
	
	public void setRegisterOrLoginResult(String json) {
		TingInitAccountWorkflow.parseAndSave(json);
	}
	
	public void printNativeLog(String msg) {
		Log.i("web_console", msg);
	}
    public void CallPhone(String tel)
    {
    	// ACTION_CALL dials directly and needs the CALL_PHONE permission. NEW_TASK is required
    	// because the call is started from the application context.
    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel)); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppModule.getContext().startActivity(intent); 
    }
}
