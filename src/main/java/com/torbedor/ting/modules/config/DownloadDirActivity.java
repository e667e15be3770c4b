/*
 * Screen for choosing a new download directory by browsing folders in a LocalFileView placed in
 * the middle area, with an option to create subfolders. On creation it builds the views and shows
 * a warning dialog whose GoBackRunnable finishes the activity. Submit reads the folder being
 * browsed and compares it, off the UI thread, with the stored download directory. If they differ,
 * it stops every download, clears download tasks and records, and then saves the new folder.
 * initView must run before setListener, because the listeners use the views it looks up.
 */
package com.torbedor.ting.modules.config;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.NewFolderDialogView;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.modules.downloads.DownloadSrvFacade;
import com.torbedor.ting.modules.localfiles.LocalFileView;
import com.torbedor.ting.modules.media.MediaBackgroundDirector;

import java.io.File;

import tiger.unfamous.R;

public class DownloadDirActivity extends TingActivityBase {

	ViewGroup mAreaTop;
    ViewGroup mAreaMiddle;
    ViewGroup mAreaBottom;
    
    View mButtonBack;
    View mButtonAddFolder;
	View mButtonSubmit;

    LocalFileView mLocalFileView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_dir);

        initView();
        setListener();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// hasFirstLoaded is static, so every LocalFileView shares it. It is reset on each start,
		// just before onActive runs on this activity's view.
		LocalFileView.hasFirstLoaded = false;
		mLocalFileView.onActive();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void initView() {
        mAreaTop = (ViewGroup)findViewById(R.id.areaTopbar);
        mAreaMiddle = (ViewGroup)findViewById(R.id.areaMiddle);
        mAreaBottom = (ViewGroup)findViewById(R.id.areaBottom);

        mButtonBack = findViewById(R.id.btnBack);
        mButtonAddFolder = findViewById(R.id.btnAddFolder);
        mButtonSubmit = findViewById(R.id.btnSubmit);

        // The file view is created in code rather than from the layout. Both the add-folder and
        // submit handlers ask it for the directory currently being browsed.
        mLocalFileView = new LocalFileView(this);
        mAreaMiddle.addView(mLocalFileView);

     // 提示更换目录后需重新下载，取消则关闭页面
		MessageNotifyToolkit.showConfirmDialog("提示", "更换下载地址后已下载完成的 所有文件需重新下载" + "，确定继续吗？", null, new GoBackRunnable());
    }

    protected void setListener() {
    	mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
    	mButtonAddFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final SaAlertDialog dlg = new SaAlertDialog(DownloadDirActivity.this);
				final NewFolderDialogView newFolderDialogView = new NewFolderDialogView(DownloadDirActivity.this);
				dlg.configText("新建文件夹", "");
				dlg.alterCustomView(newFolderDialogView);
				dlg.predictYes = new SaAlertDialog.Predict<Boolean>() {
					@Override
					public Boolean execute() {
						String value = newFolderDialogView.getValue();
						// Rejects an empty name and any name containing one of the eight listed
						// characters, for example "a/b" fails on "/". Each rejection shows a toast
						// and returns false; only a name passing both checks returns true.
						if(!value.isEmpty()){
							String[] ss = {
									"?", "/", "\\", ":", "\"", "<", ">", "|"	
							};
							for (String s: ss) {
								if(value.contains(s)){
									MessageNotifyToolkit.showToast("文件名包含非法字符。");
									return false;
								}
							}
						}else {
							MessageNotifyToolkit.showToast("内容不能为空");
							return false;
						}
						return true;
					}
				};
				dlg.configYesButton(R.string.tip_dlg_ok, new Runnable() {
					@Override
					public void run() {
						//提示：新建文件夹已存在
						String value = newFolderDialogView.getValue();
						String currentDir = mLocalFileView.getCurrentBrowsingDirectory();
						// The folder is created inside the directory being browsed, and mkdirs
						// also creates any missing parents.
						File file = new File(currentDir, value);
						if (!file.exists()) {
							file.mkdirs();
						}else {
							MessageNotifyToolkit.showToast("文件夹已经存在");
						}
						// The list is reloaded in both branches, so a newly created folder appears
						// at once.
						mLocalFileView.listFilesAsync(currentDir);
					}
				});
				dlg.configNoButton(R.string.tip_dlg_cancel, null);
				dlg.show();
			}
		});
    	
    	mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The directory is read on the UI thread before the background work starts, and
				// the final local carries it into the Runnable.
				final String currentDir = mLocalFileView.getCurrentBrowsingDirectory();
				ParallelOperator.doAsync(new Runnable() {
					@Override
					public void run() {
						//目录相同则直接退出
						if(currentDir.equals(PlayerBehavior.getDownloadDir())){
							finish();
						}else {
							// Downloads are stopped and their tasks and records cleared before the
							// new path is saved. setDownloadDir stores it only if the folder
							// exists and is a directory, and finish runs either way.
							DownloadSrvFacade.Instance.stopDownloadAll();
							MediaBackgroundDirector.Instance.clearAllDownloadTasksAndRecords();
							PlayerBehavior.setDownloadDir(currentDir);
							finish();
						}
					}
				});
			}
		});
    }

    /**
     * Named Runnable handed to the warning dialog so that dialog can close the activity.
     */
    private final class GoBackRunnable implements Runnable {
    	@Override
    	public void run() {
    		finish();
    	}
    }

}
