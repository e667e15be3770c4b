/*
 * Parses a URL and its query parameters into a description of a secondary page. It keeps the base
 * URL without the query, up to three tab names read from the keys tab1 to tab3, and an optional
 * title.
 */
package com.torbedor.ting.modules.online;

import java.util.ArrayList;
import java.util.Map;

public class SecondaryTabsPageDataItem {
	private ArrayList<String> tabsName;
	private String baseUrl;
	private String title;
	private Map<String, String> paramsMap;

	public SecondaryTabsPageDataItem() {
		tabsName = new ArrayList<String>();
	}

	public static SecondaryTabsPageDataItem parseFrom(String url,
			Map<String, String> paramsMap) {
		SecondaryTabsPageDataItem dataItem = new SecondaryTabsPageDataItem();
		// paramsMap must be non-null, because the containsKey calls below dereference it.
		dataItem.paramsMap = paramsMap;
		// For example, "list?x=1" gives the base "list", and params {tab1:A, tab3:C} give tabsName
		// [A, C]: missing keys are skipped, not left as gaps.
		if (url.contains("?")) {
			dataItem.baseUrl = url.substring(0, url.indexOf("?"));
		} else {
			dataItem.baseUrl = url;
		}
		for(int i = 1; i <= 3; i++) {
			String paramKey = tabParamPrefix + i;
			if(paramsMap.containsKey(paramKey)) {
				String tabName = paramsMap.get(paramKey);
				dataItem.tabsName.add(tabName);
			}
		}
		if(paramsMap.containsKey("title")) {
			dataItem.title = paramsMap.get("title");
		}
		return dataItem;
	}

	public ArrayList<String> getTabsName() {
		return tabsName;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Map<String, String> getParamsMap() {
		return paramsMap;
	}
	
	public final static String tabParamPrefix = "tab";
}
