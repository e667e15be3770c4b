/*
 * Shows the app's playback and download settings as on/off switch images and turns each tap into a
 * change of the matching PlayerBehavior setting. After a change, the screen is redrawn only
 * through onConfigurationChanged, which PlayerBehavior calls on this activity once it is
 * registered in onCreate. The toggle handlers never touch the views themselves.
 * onConfigurationChanged hands the redraw to the UI thread, where onConfigurationChangedAsync
 * reads every setting again. Timed stop and chapter-count stop open a dialog when they are turned
 * on, and turning either on can also turn on auto-play of the next chapter.
 */
package com.torbedor.ting.modules.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.controls.ChaptersScheduledView;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.controls.SaAlertDialog;
import com.torbedor.ting.controls.TimedScheduledView;

import java.io.File;

import tiger.unfamous.R;

public class TingSettingActivity extends TingActivityBase implements ConfigurationChangedHandler
{
    /**
     * Switch images for the timed stop and the chapter-count stop; they are assigned in
     * registerViews and must be set before the first redraw.
     */
    private ImageView	mImageViewSwitchTiming;
    private ImageView	mImageViewSwitchChapter;

    private ImageView	ivSwitchAutoDownload;

    private ImageView	ivSwitchAutoContinue;

    private ImageView	ivSwitchAutoFlyMode;

    private ImageView	ivSwitchAutoReturn;

    private ImageView	ivSwitchTrafficProtect;

    private ImageView	ivSwitchNoPic;

    private ImageView	ivVolumeBehavior;

    /**
     * Shows the current download directory, which is chosen in DownloadDirActivity.
     */
    private TextView	tvDownloadDir;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.page_appsetting);
        // Views must be looked up before the first redraw, because onConfigurationChangedAsync
        // dereferences every view field.
        registerViews();
        onConfigurationChanged();
        // Registered after the first redraw, so later setting changes redraw the screen; onDestroy
        // removes this handler again.
        PlayerBehavior.addConfigurationChangedHandler(this);
    }

    private void registerViews()
    {

        findViewById(R.id.areaAutoPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickAutoPause();
            }
        });

        findViewById(R.id.areaChaptersStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClickChaptersStop();
            }
        });

        findViewById(R.id.areaAutoContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchAutoContinue();
            }
        });

        findViewById(R.id.areaAutoReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchAutoReturn();
            }
        });
        
        findViewById(R.id.areaAutoFlyMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchAutoFlyMode();
            }
        });
        
        findViewById(R.id.areaVolumnBehavior).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchVolumeToStep();
            }
        });
        
        findViewById(R.id.areaNoPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchNoPicMode();
            }
        });

        findViewById(R.id.areaNoPic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchNoPicMode();
            }
        });

        findViewById(R.id.areaTrafficProtect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchTrafficProtect();
            }
        });

        findViewById(R.id.areaAutoDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSwitchAutoDownload();
            }
        });

        findViewById(R.id.areaClearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onClearCache();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mImageViewSwitchTiming = (ImageView)findViewById(R.id.ivSwitchTiming);
        mImageViewSwitchChapter = (ImageView)findViewById(R.id.ivSwitchChapter);
        ivSwitchAutoDownload = (ImageView)findViewById(R.id.ivSwitchAutoDownload);
        ivSwitchAutoContinue = (ImageView)findViewById(R.id.ivSwitchAutoContinue);
        ivSwitchAutoFlyMode = (ImageView)findViewById(R.id.ivSwitchAutoFlyMode);
        ivSwitchAutoReturn = (ImageView)findViewById(R.id.ivSwitchAutoReturn);
        ivSwitchTrafficProtect = (ImageView)findViewById(R.id.ivSwitchTrafficProtect);
        ivSwitchNoPic = (ImageView)findViewById(R.id.ivSwitchNoPic);
        ivVolumeBehavior = (ImageView)findViewById(R.id.ivVolumnBehavior);
        
        tvDownloadDir = (TextView)findViewById(R.id.tvDownloadDir);
        // Only opens the directory picker; the text here changes when a configuration-changed
        // callback redraws the screen.
        findViewById(R.id.areaDownloadDir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(TingSettingActivity.this, DownloadDirActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Each toggle reads the stored flag, inverts it and writes it back, e.g. true becomes false;
     * the switch image follows only through the configuration-changed callback.
     */
    protected void onSwitchAutoDownload()
    {
        boolean currentValue = PlayerBehavior.isWifiAutoDownload();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setIsWifiAutoDownload(currentValue);
    }

    protected void onSwitchTrafficProtect()
    {
        boolean currentValue = PlayerBehavior.isTrafficProtectionEnable();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setIsTrafficProtectionEnable(currentValue);
    }

    protected void onSwitchNoPicMode()
    {
        boolean currentValue = PlayerBehavior.isWebPageNoPic();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setIsWebPageNoPic(currentValue);
    }
    
    protected void onSwitchAutoFlyMode()
    {
        boolean currentValue = PlayerBehavior.isAutoFlyMode();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setAutoFlyMode(currentValue);
    }

    protected void onSwitchVolumeToStep()
    {
        boolean currentValue = PlayerBehavior.isVolumeToStep();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setIsVolumeToStep(currentValue);
    }

    protected void onSwitchAutoReturn()
    {
        boolean currentValue = PlayerBehavior.isAutoReturn();
        currentValue = currentValue ? false : true;
        PlayerBehavior.setIsAutoReturn(currentValue);
    }

    /**
     * Turning auto-continue off also clears the chapter-count stop, matching the rule that chapter
     * stops above one chapter need continuous play.
     */
    protected void onSwitchAutoContinue()
    {
        boolean currentValue = PlayerBehavior.isAutoPlayNextChapter();
        currentValue = currentValue ? false : true;
        // stopping after a number of chapters needs continuous play
        if(currentValue == false)
        {
            PlayerBehavior.setEnableAutoStopChaptersNum(false);
        }
        // The value written is the inverse of the setting as it is read again after the
        // chapter-stop change, not the local currentValue.
        PlayerBehavior.setIsAutoPlayNextChapter(PlayerBehavior.isAutoPlayNextChapter() ? false : true);
    }

    /**
     * May be called by PlayerBehavior from any thread; runOnUiThread runs the redraw at once on
     * the UI thread, or posts it there from other threads.
     */
    @Override
    public void onConfigurationChanged()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                onConfigurationChangedAsync();
            }
        });
    }

    /**
     * Rebuilds every switch from the stored settings rather than from what was tapped, so any
     * change redraws the whole screen. Each true flag shows switch_on_2 and each false one shows
     * switch_off_2.
     */
    public void onConfigurationChangedAsync()
    {
        boolean isWifiAutoDownload = PlayerBehavior.isWifiAutoDownload();
        ivSwitchAutoDownload.setImageResource(isWifiAutoDownload ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);

        boolean isAutoContinue = PlayerBehavior.isAutoPlayNextChapter();
        ivSwitchAutoContinue.setImageResource(isAutoContinue ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);

        boolean isAutoFlyMode = PlayerBehavior.isAutoFlyMode();
        ivSwitchAutoFlyMode.setImageResource(isAutoFlyMode ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);
        
        boolean isAutoReturn = PlayerBehavior.isAutoReturn();
        ivSwitchAutoReturn.setImageResource(isAutoReturn ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);
        
        boolean isTrafficProtected = PlayerBehavior.isTrafficProtectionEnable();
        ivSwitchTrafficProtect.setImageResource(isTrafficProtected ? R.drawable.switch_on_2
                : R.drawable.switch_off_2); 
        
        boolean isNoPic = PlayerBehavior.isWebPageNoPic();
        ivSwitchNoPic.setImageResource(isNoPic ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);
        
        boolean volumeStep = PlayerBehavior.isVolumeToStep();
        ivVolumeBehavior.setImageResource(volumeStep ? R.drawable.switch_on_2
                : R.drawable.switch_off_2);
        
        mImageViewSwitchChapter
                .setImageResource(PlayerBehavior.hasEnableAutoStopChaptersNum() ? R.drawable.switch_on_2
                        : R.drawable.switch_off_2);
        mImageViewSwitchTiming
                .setImageResource(PlayerBehavior.hasEnableTimedNumStop() ? R.drawable.switch_on_2
                        : R.drawable.switch_off_2);
        
        // The download directory text is refreshed on every change as well, so it reflects a
        // choice made in DownloadDirActivity.
        tvDownloadDir.setText(PlayerBehavior.getDownloadDir());
    }

    @Override
    public void onDestroy()
    {
        // Unregistering here stops PlayerBehavior from calling back into this activity after it is
        // destroyed.
        PlayerBehavior.removeConfigurationChangedHandler(this);
        super.onDestroy();
    }

    /**
     * The indicator is shown on the caller's thread; deleting files runs on ParallelOperator, and
     * the same task hides the indicator and shows the toast when it finishes.
     */
    protected void onClearCache()
    {
        AppModule.showIndicator("清除中");
        ParallelOperator.doAsync(new Runnable() {
            @Override
            public void run()
            {
                // listFiles returns null if the cache directory cannot be listed, and nothing is
                // deleted. Only direct children are deleted. A non-empty subdirectory is not
                // removed, because File.delete fails on it.
                File[] files = getCacheDir().listFiles();
                for(File f : files != null ? files : new File[0])
                {
                    // The result of delete is ignored, so a file that cannot be deleted is skipped
                    // silently and the toast still appears.
                    f.delete();
                }
                AppModule.hideIndicator();
                MessageNotifyToolkit.showToast("已清除！");
            }
        });
    }

    /**
     * A tap while timed stop is on only turns it off, with no dialog; a tap while it is off opens
     * a time picker.
     */
    protected void onClickAutoPause()
    {
        if (PlayerBehavior.hasEnableTimedNumStop() == false)
        {
            final SaAlertDialog dlg = new SaAlertDialog(this);
            final TimedScheduledView timedScheduleView = new TimedScheduledView(this);
            // On confirm, the picked time is stored first, then the stop is enabled, and then
            // auto-play of the next chapter is forced on so that playback can run until that time.
            dlg.configYesButton(R.string.tip_dlg_set, new Runnable() {
                @Override
                public void run()
                {
                    int hour = timedScheduleView.getHour();
                    int minute = timedScheduleView.getMinute();
                    PlayerBehavior.setTimedAutoStopTime(hour, minute);
                    PlayerBehavior.setEnableTimedNumStop(true);
                    PlayerBehavior.setIsAutoPlayNextChapter(true);
                }
            });
            // Cancel passes no action, so dismissing the dialog leaves every setting unchanged.
            dlg.configNoButton(R.string.tip_dlg_cancel, null);
            dlg.configText(R.string.tip_scheduled_timestop_title, R.string.tip_scheduled_timestop_title);
            // The picker starts from the last saved stop time, so reopening the dialog shows the
            // previous choice.
            int hour = PlayerBehavior.getTimedAutoStopTimeHour();
            int minute = PlayerBehavior.getTimedAutoStopTimeMinute();
            timedScheduleView.setTime(hour, minute);
            dlg.alterCustomView(timedScheduleView);
            dlg.show();
        }
        else
        {
            PlayerBehavior.setEnableTimedNumStop(false);
        }
    }

    /**
     * Same pattern as timed stop: a tap while the chapter-count stop is on disables it, and a tap
     * while it is off opens a chooser.
     */
    protected void onClickChaptersStop()
    {
        if (PlayerBehavior.hasEnableAutoStopChaptersNum() == false)
        {
            final SaAlertDialog dlg = new SaAlertDialog(this);
            final ChaptersScheduledView chaptersSheduledView = new ChaptersScheduledView(this);
            // The stored chapter count is passed as the checked id, so the chooser's ids serve as
            // chapter counts.
            int oldValue = PlayerBehavior.getAutoStopChaptersNum();
            chaptersSheduledView.setCheckedId(oldValue);
            dlg.configText(AppModule.getString(R.string.tip_scheduled_chaptersstop_title), "");
            dlg.alterCustomView(chaptersSheduledView);
            dlg.configYesButton(R.string.tip_dlg_set, new Runnable() {
                @Override
                public void run()
                {
                    // The chosen count is stored even when it is zero. Example: 3 stores 3,
                    // enables the stop and turns auto-play on; 1 enables the stop but leaves
                    // auto-play as it was; 0 stores 0 and disables the stop.
                    int checkedChapters = chaptersSheduledView.getCheckedId();
                    PlayerBehavior.setAutoStopChaptersNum(checkedChapters);
                    if (checkedChapters > 0)
                    {
                        PlayerBehavior.setEnableAutoStopChaptersNum(true);
                        // Stopping after one chapter needs no continuation, so only counts above 1
                        // force auto-play of the next chapter on.
                        if (checkedChapters > 1)
                        {
                            PlayerBehavior.setIsAutoPlayNextChapter(true);
                        }
                    }
                    else
                    {
                        PlayerBehavior.setEnableAutoStopChaptersNum(false);
                    }
                }
            });
            // Cancel passes no action, so neither the count nor the enabled flag changes.
            dlg.configNoButton(R.string.tip_dlg_cancel, null);
            dlg.show();
        }
        else
        {
            PlayerBehavior.setEnableAutoStopChaptersNum(false);
        }
    }

}
