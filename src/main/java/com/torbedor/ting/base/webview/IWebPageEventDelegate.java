/*
 * Callbacks raised for page load progress, completion, page title and network errors.
 */
package com.torbedor.ting.base.webview;

public interface IWebPageEventDelegate {
    void onLoadCompleted();

    void onLoading(String progress);

    void onKnownPageTitle(String page_title);

    void onNetworkError();
}
