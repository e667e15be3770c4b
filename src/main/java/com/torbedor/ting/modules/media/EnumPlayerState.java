/*
 * Integer player-state codes and two checks on them. isPreparingOrPlayingState accepts Preparing,
 * Prepared and Playing but not Paused or VisualOnlyPreparing, while isPreparingState matches
 * Preparing alone.
 */
package com.torbedor.ting.modules.media;

public class EnumPlayerState {
	public final static int Stopped = 0;
	public final static int Preparing = 1;		// IMedia prepare expected
	public final static int Prepared = 2;		// IMedia prepared
	public final static int Playing = 3;		// 发送准备媒体操作之后，不断播放中的状态
	public final static int Paused = 4;			// 用户主动暂停操作之后的状态
	public final static int Error = 5;
	public final static int VisualOnlyPreparing = 6;
	
	public final static boolean isPreparingOrPlayingState (int state) {
		return state == Preparing || state == Prepared || state == Playing;
	}
	
	public final static boolean isPreparingState (int state) {
		return state == Preparing;
	}
}
