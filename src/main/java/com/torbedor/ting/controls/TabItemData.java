/*
 * Holds a tab's data and title, both fixed at construction; only the title is read back through a
 * getter.
 */
package com.torbedor.ting.controls;

/**
 * One tab of a TabsBar: the data it stands for and the title it shows. Equality is identity, as
 * the tab bar and its users find items by reference.
 * 
 * @param <T> 标签对应数据的类型
 */
public class TabItemData<T> {

	private final T data;

	private final String tabName;

	public TabItemData(T data, String tabName) {
		this.data = data;
		this.tabName = tabName;
	}

	public String getTabName() {
		return tabName;
	}
}
