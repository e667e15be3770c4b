/*
 * Holds the screen size and bar heights in static fields that callers must set before reading
 * them, plus an orientation flag that defaults to portrait. Derived getters compute the shorter
 * side, the longer side and the usable workspace height from these stored values.
 */
package com.torbedor.ting.base;

public class ScreenInfo {
	public static int minimizeRectLen;

	private static int windowFooterHeight;
	private static int windowStatusBarHeight;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean isScreenPortrait = true; //默认竖屏
	
	public static int getWindowStatusBarHeight() {
		return windowStatusBarHeight;
	}
	public static void setWindowStatusBarHeight(int windowStatusBarHeight) {
		ScreenInfo.windowStatusBarHeight = windowStatusBarHeight;
	}
	public static int getWindowFooterHeight() {
		return windowFooterHeight;
	}
	public static void setWindowFooterHeight(int windowFooterHeight) {
		ScreenInfo.windowFooterHeight = windowFooterHeight;
	}

	/**
	 * Independent of orientation: for 720 by 1280, min is 720 and max is 1280 either way.
	 */
	public static int getScreenMinimizeLength() {
		return Math.min(screenWidth, screenHeight);
	}
	
	public static int getScreenMaximizeLength() {
		return Math.max(screenWidth, screenHeight);
	}
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenWidth(int screenWidth) {
		ScreenInfo.screenWidth = screenWidth;
	}

	public static void setScreenHeight(int screenHeight) {
		ScreenInfo.screenHeight = screenHeight;
	}
	
	public static int getWorkspaceWidth() {
		return screenWidth;
	}

	public static int getWorkspaceHeight() {
		// Portrait subtracts the status bar and the footer, landscape only the status bar. With
		// height 1280, status bar 50 and footer 100, portrait gives 1130 and landscape gives 1230.
		int h = screenHeight;
		if (isScreenPortrait()) {
			h -= windowStatusBarHeight + windowFooterHeight;
		} else {
			h -= windowStatusBarHeight;
		}

		return h;
	}
	
	public static void setScreenPortrait() {
		isScreenPortrait = true;
	}
	
	public static void setScreenLandscape() {
		isScreenPortrait = false;
	}
	
	/**true:竖屏  false:横屏*/
	public static boolean isScreenPortrait() {
		return isScreenPortrait;
	}
}
