/*
 * Mutable description of one web page: a display name, a fixed start URL and the URL last loaded.
 * The start URL is used wherever no later one is known.
 */
package com.torbedor.ting.modules.online;

import android.text.TextUtils;

/**
 * Data for one web tab or page: its title, the URL it starts from and the URL it last loaded.
 */
public class OnlinePartItemData {
	private String name;
	private String url;
	private String currentUrl;

	public OnlinePartItemData() {
	}

	public OnlinePartItemData(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The last URL loaded into the page; until one has been loaded, the start URL.
	 */
	public String getCurrentUrl() {
		// An empty string counts as unset, like null, so setCurrentUrl with an empty string brings
		// back the start URL.
		if (TextUtils.isEmpty(currentUrl)) {
			return url;
		}
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
}
