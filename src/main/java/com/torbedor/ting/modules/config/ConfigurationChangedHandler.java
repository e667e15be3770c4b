/*
 * Callback that PlayerBehavior.notifyConfigurationChanged calls on each registered handler after a
 * setting changes.
 */
package com.torbedor.ting.modules.config;

public interface ConfigurationChangedHandler {
	void onConfigurationChanged();
}
