/*
 * Checks a remote endpoint for a newer app build, asks the user through a dialog, and downloads
 * the APK with a progress notification before opening the package installer. isNeedFetch decides
 * whether a check is due, and fetchImpl parses the update JSON into UpdateInfo and hands it to
 * doUpgrade. The dialog's confirm button calls downloadAndInstall. A forced-upgrade flag and the
 * raw response JSON are kept in SPHelper preferences, so fetchImpl can show a pending forced
 * upgrade again even without internet.
 */
package com.torbedor.ting.modules.online;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.DeviceData;
import com.torbedor.ting.base.InternetStateMgr;
import com.torbedor.ting.base.SPHelper;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.base.net.http.ChannelObjects;
import com.torbedor.ting.base.net.http.HttpConnProxy;
import com.torbedor.ting.base.net.http.IFileDownloadEventsHandler;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.gui.MainNavigationActivity;
import com.torbedor.ting.modules.common.DayOnceFetcherBase;
import com.torbedor.ting.modules.data.PATH;
import com.torbedor.ting.pageinside.Resources;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import tiger.unfamous.R;

public class CheckAppUpgradeFetcher extends DayOnceFetcherBase
{
	@Override
	protected String getUpdaterKey()
	{
		// Returned as the updater key; isNeedFetch also appends it to its log messages.
		return "CheckAppUpgradeFetcher";
	}

	@Override
	protected boolean isNeedFetch()
	{
		LogRoot.debug("tr", "CheckAppUpgradeFetcher isNeedFetch");
		
		// A stored forced upgrade skips both time checks below, so it is never held back by them.
		if (hasThisVersionHasForceUpgrade())
		{
			return true;
		}
		
		final long updated = super.getLastUpdateTime();
		// UPDATE_INTERNAL is 3,600,000 ms (one hour): a last update 30 minutes ago returns false
		// here.
		if ( System.currentTimeMillis() - updated < UPDATE_INTERNAL )
		{
			LogRoot.info("tr", "DayOnceFetcherBase.fetch today has fetched, not fetch today..." + this.getUpdaterKey());
			return false;
		}
		
		// A second limit of 7,200,000 ms (two hours) since the last check time, read through
		// getLastCheckTime.
		if ( System.currentTimeMillis() - getLastCheckTime() < 7200*1000  )
		{
			LogRoot.info("tr", "DayOnceFetcherBase.fetch already check recent time, not fetch again now..." + this.getUpdaterKey());
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean fetchImpl() throws JSONException,
			MalformedURLException, IOException
	{
		try
		{
			// When offline with a stored forced upgrade, the dialog is rebuilt from the cached
			// response and false is returned without any network request.
			if (InternetStateMgr.getInstance(AppModule.getContext()).hasInternet() == false)
			{
				if (hasThisVersionHasForceUpgrade())
				{
					String forceUpgradeStr = getForceUpgradeStr();
					JSONObject jObj = new JSONObject(forceUpgradeStr);
					JSONObject jMetaObj = jObj.getJSONObject("update");
					UpdateInfo info = new UpdateInfo();
					info.verName = jMetaObj.getString("version_name");
					info.verCodeName = jMetaObj.getString("version_code");
					info.downloadUrl = jMetaObj.getString("apk_download");
					info.description = jMetaObj.getString("intro");
					if (jObj.has("ForcedUpdate"))
					{
						info.forceUpgrade = jObj.getInt("ForcedUpdate") == 1 ? true : false;
					}
					doUpgrade(info);
					return false;
				}
			}
		}
		catch (Exception e)
		{
			// Failures in the offline replay are only logged; execution then continues to the
			// network request below.
			LogRoot.error("tr", e);
		}
		
		byte[] data = HttpConnProxy.downloadData("http://api.example/api/api.php?act=update");
		
		// The bytes are decoded with the platform default charset.
		String jsonStr = new String(data);
		JSONObject jObj = new JSONObject(jsonStr);
		// A response without an "update" object shows nothing but still returns true.
		if (jObj.has("update"))
		{
			UpdateInfo info = new UpdateInfo();
			
			JSONObject jMetaObj = jObj.getJSONObject("update");
			info.verName = jMetaObj.getString("version_name");
			info.verCodeName = jMetaObj.getString("version_code");
			info.downloadUrl = jMetaObj.getString("apk_download");
			info.description = jMetaObj.getString("intro");
			// The stored flag changes only when "ForcedUpdate" is present; if the key is missing,
			// the earlier stored value stays. A value of 1 means forced, and any other integer
			// means not forced.
			if (jObj.has("ForcedUpdate"))
			{
				info.forceUpgrade = jObj.getInt("ForcedUpdate") == 1 ? true : false;
				if (info.forceUpgrade)
				{
					setThisVersionHasForceUpgrade(true);
					// The whole response is kept so the offline branch can rebuild the same
					// UpdateInfo later.
					setForceUpgradeStr(jsonStr);
				}
				else
				{
					setThisVersionHasForceUpgrade(false);
				}
			}
			
			AppModule.hideIndicator();
			doUpgrade(info);
			
			// Errors in the nav page check are swallowed, so they never change the result of
			// fetchImpl.
			try
			{
				if (jMetaObj.has("navpage_ver"))
				{
					String navPageVer = jMetaObj.getString("navpage_ver");
					Resources.NavPageVerStruct ver = Resources.parseFromStr(navPageVer);
					Resources.NavPageVerStruct currentVer = Resources.Instance.getCurrentNavPageVer();
					// A download happens if either the channel or the version code differs; the
					// same channel with an equal VerCode skips it.
					if (ver.MarketChannel.equals(currentVer.MarketChannel) && ver.VerCode == currentVer.VerCode)
					{
						LogRoot.debug("tr", "check navpage upgrade...already newest, don't upgrade this time");
					}
					else
					{
						String navPageUrl = jMetaObj.getString("navpage_download");
						Resources.Instance.downloadNavPageAndInstall(navPageUrl);
					}
				}
			}
			catch (Exception e)
			{
			}
			
			return true;
		}
		
		return true;
	}
	
	private void doUpgrade(final UpdateInfo updateInfo)
	{
		AppModule.runOnDispatcher(new Runnable(){
			@Override
			public void run()
			{
				SaAlertDialog dlg = new SaAlertDialog(AppModule.getCurrentActivity());
				dlg.configYesButton("立即更新", new Runnable(){
					@Override
					public void run()
					{
						CheckAppUpgradeFetcher.downloadAndInstall(updateInfo);
						// For a forced upgrade the indicator is shown and locked once the download
						// starts.
						if (updateInfo.forceUpgrade)
						{
							AppModule.showIndicator(R.string.tip_indicator_upgrading);
							AppModule.lockIndicator();
						}
					}
				});
				dlg.configNoButton("取消", new Runnable(){
					@Override
					public void run()
					{
						// Cancelling a forced upgrade exits the app; cancelling an optional one
						// only closes the dialog.
						if (updateInfo.forceUpgrade)
						{
							AppModule.exitApp();
						}
					}
				});
				dlg.setButtonNum(2);
				dlg.configText("发现新版本", updateInfo.verName, updateInfo.description != null ? updateInfo.description : "有新版本，是否立即更新？");
				// The dialog cannot be dismissed, so the user has to press one of the two buttons.
				dlg.setCancelable(false);
				dlg.show();
			}
		});
	}
	
	/**
	 * Posts a notification with its progress bar at 0 that opens MainNavigationActivity when
	 * tapped. It then downloads asynchronously, updating and finally cancelling that notification
	 * under the same id.
	 */
	public static void downloadAndInstall(final UpdateInfo updateInfo)
	{
		Context context = AppModule.getContext();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification(R.drawable.icon_border, AppModule.getString(R.string.app_name), System.currentTimeMillis());				
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_download);
		final RemoteViews notificationView = notification.contentView;
		notification.contentView.setProgressBar(R.id.pbDownload, 100, 0, false);
		Intent notificationIntent = new Intent(context, MainNavigationActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		nm.notify(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload, notification);
		
		// The APK always goes to one fixed path on the sdcard, and any earlier file there is
		// deleted first so this download starts from an empty path.
		final String savedPath = PATH.getSdcardPath() + "/.tr_625.apk";
		
		// delete the old
		File oldFile = new File(savedPath);
		oldFile.delete();
		
		HttpConnProxy.downloadToFileContinueAsync(updateInfo.downloadUrl, savedPath, new IFileDownloadEventsHandler(){
			
			// Held only for the downloader through getChannelObjects and setChannelObjects, and
			// cleared when the download completes or is interrupted.
			private ChannelObjects channelObjects;
			// Starts at 0, so the first progress event always refreshes the notification.
			private long lastUpdatedTime;
			
			@Override
			public void setHasActived(boolean actived)
			{
			}
			
			@Override
			public boolean hasActived()
			{
				return false;
			}
			
			@Override
			public void onStart()
			{
			}
			
			@Override
			public void onPreparing()
			{
			}
			
			@Override
			public void onPrepared(long total)
			{
			}
			
			@Override
			public void onInterrupted(Exception e)
			{
				Log.i("spy", "download error");
				nm.cancel(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload);
				channelObjects = null;
			}
			
			@Override
			public void onDownloadProgressChanged(long finished, long total)
			{
				// For example, 512 of 2048 bytes gives 25. The notification is re-posted at most
				// once per second so that frequent progress callbacks don't flood it.
				int percent = (int) ((100 * finished)/total);
				if (System.currentTimeMillis() - lastUpdatedTime >= 1000)
				{
					lastUpdatedTime = System.currentTimeMillis();
					notificationView.setProgressBar(R.id.pbDownload, 100, percent, false);
					nm.notify(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload, notification);
				}
			}
			
			@Override
			public void onCompleted()
			{
				Log.i("spy", "download completed");
				// If the signature check fails, the file is deleted and a failure toast is shown.
				// Otherwise the installer is opened on the file URI, with FLAG_ACTIVITY_NEW_TASK
				// because it is started from the app context.
				if (!JsInteractive.isSignedAsSelf(AppModule.getContext(), savedPath))
				{
					new File(savedPath).delete();
					MessageNotifyToolkit.showToast(R.string.tip_checkupgrade_failure);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://"
							+ savedPath),
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppModule.navigateToActivityWithAppContext(intent);
				}
				// The notification is cancelled in both cases, and a forced upgrade exits the app
				// even if the check failed.
				nm.cancel(MessageNotifyToolkit.NotifierIds.OnUpgradingDownload);
				channelObjects = null;
				
				if (updateInfo.forceUpgrade)
				{
					AppModule.exitApp();
				}
			}
			
			@Override
			public boolean allowDownload()
			{
				return true;
			}
			
			@Override
			public ChannelObjects getChannelObjects()
			{
				return channelObjects;
			}
			
			@Override
			public void setChannelObjects(ChannelObjects br)
			{
				channelObjects = br;
			}
		});
	}
	
	private String getForceUpgradeStr()
	{
		// The data key and the flag key use different prefixes, so they are separate entries. Both
		// include DeviceData.p2 and p3, so values saved under one pair are not read under another.
		return SPHelper.getInstance().getString("force_upgrade_data" + DeviceData.p2 + "_" + DeviceData.p3, "");
	}
	
	private void setForceUpgradeStr(String data)
	{
		SPHelper.getInstance().setString("force_upgrade_data" + DeviceData.p2 + "_" + DeviceData.p3, data);
	}
	
	private boolean hasThisVersionHasForceUpgrade()
	{
		return SPHelper.getInstance().getBoolean("force_upgrade_" + DeviceData.p2 + "_" + DeviceData.p3, false);
	}
	
	private void setThisVersionHasForceUpgrade(boolean has)
	{
		SPHelper.getInstance().setBoolean("force_upgrade_" + DeviceData.p2 + "_" + DeviceData.p3, has);
	}
	
	/**
	 * One hour in milliseconds, the minimum gap after the last update time.
	 */
	private static final long UPDATE_INTERNAL = 3600 * 1000;
}
