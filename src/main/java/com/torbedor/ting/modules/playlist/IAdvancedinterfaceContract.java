/*
 * Host callbacks to which AdvancedPlayControl forwards its board and button events, with
 * onAdvSetPosition receiving the dragged percent.
 */
package com.torbedor.ting.modules.playlist;

/**
 * 提供给高级界面播放控制的方法接口定义
 *
 */
public interface IAdvancedinterfaceContract {

	void onAdvPlayOrPause();

	void onAdvPlayBackward();

	void onAdvPlayForward();

	void onAdvPlayPrevious();

	void onAdvPlayNext();

	void onAdvSetPosition(float percent);

	void onAdvTimeSchedule();

	void onAdvChaptersSchedule();

	void onAdvSeqPlay();

	void onAdvNormalMode();

	void onAdvClose();

}
