/*
 * Reaches the script bridge of an app web page: personalPage builds a TingWebView for the
 * online_nav part and its nav URL, browser finds the WebView inside any view tree, and of reads
 * the object registered as "player" from that WebView's shadow. Only static members are used; the
 * constructor is private.
 */
package tiger.unfamous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torbedor.ting.base.webview.TingWebView;
import com.torbedor.ting.modules.online.JsInteractive;
import com.torbedor.ting.modules.online.OnlineConfiguration;
import com.torbedor.ting.modules.online.OnlinePartItemData;

/**
 * The JS bridge object "player" of an app web page (the personal page), as the page's script sees
 * it: TingWebBrowser registers a JsInteractive under that name on every TingWebView.
 */
final class PagePlayer {

	private PagePlayer() {
	}

	static JsInteractive of(TingWebView page) {
		return (JsInteractive) shadowOf(browser(page)).getJavascriptInterface("player");
	}

	static TingWebView personalPage(Activity activity) {
		return TingWebView.createWebView(activity,
				new OnlinePartItemData("online_nav", OnlineConfiguration.EndPoints.OnlineNavUrl));
	}

	static WebView browser(View root) {
		// Depth-first in child order; returns the first WebView found, or null when the tree has
		// none.
		if (root instanceof WebView) {
			return (WebView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = browser(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
