/*
 * Plain holder for an update's download, description and version fields.
 */
package com.torbedor.ting.modules.online;

class UpdateInfo {
	public boolean forceUpgrade;
	public String downloadUrl;
	public String description;
	public String verName;
	public String verCodeName;
}
