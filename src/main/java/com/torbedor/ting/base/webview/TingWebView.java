/*
 * Wraps a TingWebBrowser inflated into a layout area, passes setup, navigation and lifecycle calls
 * through to it, and acts as its page-event delegate. Each event toggles between the browser area
 * and an error placeholder, then goes on to an optional outer delegate. After a load completes
 * without error and the browser reports the page needs signing, a JavaScript call with a random id
 * is injected. A background check 1.5 s later reports the page if that id is still pending. A
 * sequence counter, bumped by every load, activation and loading event, makes checks from older
 * loads do nothing.
 */
package com.torbedor.ting.base.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.TupleAction;
import com.torbedor.ting.controls.DropdownListPanel;
import com.torbedor.ting.controls.MenuDropdownTip;
import com.torbedor.ting.gui.IViewLifecycle;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.online.OnlinePartItemData;
import com.torbedor.ting.modules.online.SecondaryTabsPageDataItem;
import com.torbedor.ting.modules.online.WebTouchDetectResultHandler;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import tiger.unfamous.R;

public class TingWebView extends RelativeLayout implements IViewLifecycle, IWebPageEventDelegate {
	
	/**
	 * Shared by all instances; certificate ids are its nextLong values as decimal strings.
	 */
	private static final Random randomSeed = new Random();
	private TingWebBrowser webBrowser;
	private ViewGroup areaWebBrowser;
	private View ivEmpty;
	private ImageView ivHolder;
	private DropdownListPanel areaBooks;
	private MenuDropdownTip ctlDropHeader;
	private Runnable onSwitchMenuState;
	/**
	 * Pending certificate ids; an id counts as processed once it is absent. The map is concurrent
	 * because the delayed check in signPage reads it from a background thread.
	 */
	private Map<String, String> certificateRequests = new ConcurrentHashMap<String, String>();
	/**
	 * Ranges from 0 to Integer.MAX_VALUE - 1; see increaseNextCertificateSeq.
	 */
	private int certificateSeq = 0;
	private IWebPageEventDelegate webPageEventsHandler;
	/**
	 * Built only when GPU acceleration is enabled; it stays null otherwise, and antiFakeGpuCache
	 * checks for that.
	 */
	private Animation fakeAnim;
	
	public static TingWebView createWebView(Context ctx, OnlinePartItemData itemData) {
		TingWebView webview = new TingWebView(ctx);
		// Binding happens after construction because the browser is created inside initialize().
		webview.webBrowser.bindData(itemData);
		return webview;
	}
	
	public IWebPageEventDelegate getWebPageEventsHandler() {
		return webPageEventsHandler;
	}

	public TingWebView(Context context) {
		super(context);
		initialize();
		
		if (CONSTANTS.isGpuAcceleterEnable()) {
			// A zero-distance translation, so starting it moves nothing on screen; it only runs a
			// 1000 ms animation pass on this view.
			fakeAnim = new TranslateAnimation(0, 0, 0, 0);
			fakeAnim.setDuration(1000);
		}
	}
	
	private void initialize() {
		View view = LayoutInflater.from(this.getContext()).inflate(R.layout.ctl_webview, this);
		areaWebBrowser = (ViewGroup) view.findViewById(R.id.areaWebBrowser);
		ivEmpty = view.findViewById(R.id.ivEmpty);
		ivHolder = (ImageView) view.findViewById(R.id.ivHolder);
		view.findViewById(R.id.btnRefresh).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the completed flag before reactivating, the same path reload() takes for
				// an error page.
				webBrowser.setPageLoadCompleted(false);
				onActive();
			}
			
		});
		// The browser must exist before setDropdownListPanel at the end of this method, which
		// forwards to it.
		webBrowser = new TingWebBrowser(this.getContext(), this, this);
		areaWebBrowser.addView(webBrowser);
		ctlDropHeader = (MenuDropdownTip) view.findViewById(R.id.ctlDropHeader);
		areaBooks = (DropdownListPanel) view.findViewById(R.id.areaBooks);
		areaBooks.bindDropHeader(ctlDropHeader);
		// Releasing a drag at the bottom of the drop header runs whatever callback
		// setOnSwitchMenuState stored.
		ctlDropHeader.setOnReleaseDragOnBottom(new Runnable() {

			@Override
			public void run() {
				switchMenuState();				
			}
			
		});
		setDropdownListPanel(areaBooks);
	}
	
	protected void switchMenuState() {
		if (onSwitchMenuState != null) {
			onSwitchMenuState.run();
		}
	}

	public void setOnSwitchMenuState(Runnable onSwitchMenuState) {
		this.onSwitchMenuState = onSwitchMenuState;
	}

	public void goBack() {
		webBrowser.goBack();
	}
	
	public void loadUrl(String url) {
		// A new load invalidates any signing check still waiting from the previous page.
		increaseNextCertificateSeq();
		webBrowser.loadUrl(url);
	}
	
	@Override
	public String getViewId() {
		return "TingWebView";
	}

	@Override
	public void onCreate() {
		webBrowser.onCreate();
	}

	@Override
	public void onActive() {
		
		// Restarts the zero-distance animation before the browser is reactivated.
		if (CONSTANTS.isGpuAcceleterEnable()) {
			antiFakeGpuCache();
		}
		
		increaseNextCertificateSeq();
		webBrowser.onActive();
	}
	
	/**
	 * Posts to the UI thread through the context, so the context must be an Activity. A running
	 * instance is cancelled first so startAnimation begins it again from the start.
	 */
	public void antiFakeGpuCache() {
		if (CONSTANTS.isGpuAcceleterEnable()) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (fakeAnim != null) {
						if (!fakeAnim.hasEnded()) {
							fakeAnim.cancel();
						}
						startAnimation(fakeAnim);
					}
				}	
			});
		}
	}

	@Override
	public void onDeactive() {
		webBrowser.onDeactive();
	}

	@Override
	public void onDisposeView() {
		webBrowser.onDisposeView();
		// Dropping the callback keeps a disposed view from running it.
		onSwitchMenuState = null;
	}

	public void setOnNavigateToSecondaryPageHandler(Action<SecondaryTabsPageDataItem> onNavigateToSecondaryPageHandler) {
		webBrowser.setOnNavigateToSecondaryPageHandler(onNavigateToSecondaryPageHandler);
	}

	public void setOnNavTabHandler(TupleAction<String, String> onNavTab) {
		webBrowser.setOnNavTabHandler(onNavTab);
	}

	public void setOnNavigateToSecondarySinglePageHandler(
			Action<OnlinePartItemData> onNavigateToSecondarySinglePageHandler) {
		webBrowser.setOnNavigateToSecondarySinglePageHandler(onNavigateToSecondarySinglePageHandler);
	}

	public void enableDirectionDetect() {
		webBrowser.enableDirectionDetect();
	}

	public void setWebTouchDirectionDetectResultHandler(WebTouchDetectResultHandler webTouchDetectResultHandler) {
		webBrowser.setWebTouchDirectionDetectResultHandler(webTouchDetectResultHandler);
	}

	public void setDropdownListPanel(DropdownListPanel dropdownListPanel) {
		webBrowser.setDropdownListPanel(dropdownListPanel);
	}

	public boolean canGoBack() {
		return webBrowser.canGoBack();
	}

	public void reload() {
		// An error page is reloaded through the activation path with the completed flag cleared;
		// otherwise the browser's own reload is used.
		if (webBrowser.isPageError()) {
			webBrowser.setPageLoadCompleted(false);
			onActive();
		} else {
			webBrowser.reload();
		}
	}

	public void setSupportSecondaryTabsPage(boolean support) {
		webBrowser.setSupportSecondaryTabsPage(support);
	}

	public String getTitle() {
		return webBrowser.getTitle();
	}

	public void setSupportSecondarySinglepage(boolean support) {
		webBrowser.setSupportSecondarySinglepage(support);
	}

	public void alterJavascriptInterface(Object interactive) {
		webBrowser.alterJavascriptInterface(interactive);
	}

	@Override
	public void onLoading(String url) {
		
		// Bumping here also cancels pending signing checks when navigation starts inside the page,
		// not only through loadUrl.
		increaseNextCertificateSeq();
		
		ivEmpty.setVisibility(View.GONE);
		areaWebBrowser.setVisibility(View.VISIBLE);
		if (webPageEventsHandler != null) {
			webPageEventsHandler.onLoading(url);
		}
	}

	@Override
	public void onLoadCompleted() {
		
		if (CONSTANTS.isGpuAcceleterEnable()) {
			antiFakeGpuCache();
		}
		
		// Signing is done only for pages that loaded without error and that the browser flags as
		// needing it.
		if (!webBrowser.isPageError()) {
			if (webBrowser.isNeedSign()) {
				signPage();
			}
		}
		// On error the placeholder state set by onNetworkError is left as it is.
		if (!webBrowser.isPageError()) {
			ivEmpty.setVisibility(View.GONE);
			areaWebBrowser.setVisibility(View.VISIBLE);
		}
		// The outer delegate is told of completion whether or not the page failed.
		if (webPageEventsHandler != null) {
			webPageEventsHandler.onLoadCompleted();
		}
	}
	
	public void addCertificateRequest(String certificateId) {
		certificateRequests.put(certificateId, "uncertificated");
	}
	
	public void removeCertificateRequest(String certificateId) {
		certificateRequests.remove(certificateId);
	}
	
	public boolean hasCertificateProcessed(String certificateId) {
		return !certificateRequests.containsKey(certificateId);
	}
	
	/**
	 * Runs on the UI thread: the pending id is dropped and onNetworkHacked is called.
	 */
	public void onDetectPageUncertifcated(final String certificateId) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeCertificateRequest(certificateId);
				onNetworkHacked();
			}
		});
	}
	
	private String getCertificateId() {
		// A possibly negative decimal number, so it holds only digits and a minus sign inside the
		// quoted script argument.
		return "" + randomSeed.nextLong();
	}
	
	/**
	 * The sequence is captured before the script call, so a load, activation or loading event in
	 * the next 1.5 s changes certificateSeq and the check skips the report. Either way the id is
	 * removed afterwards, so the map does not keep it.
	 */
	private void signPage() {
		final String id = getCertificateId();
		addCertificateRequest(id);
		
		final int currentSeq = certificateSeq;
		webBrowser.loadUrl("javascript:CertificatePage('" + id + "');");
		ParallelOperator.doAsync(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1500);
					if (!hasCertificateProcessed(id) && currentSeq == certificateSeq) {
						onDetectPageUncertifcated(id);
					}
					removeCertificateRequest(id);
				} catch (InterruptedException e) {
				}
			}
			
		});
	}

	public boolean isPageError() {
		return webBrowser.isPageError();
	}

	@Override
	public void onNetworkError() {
		// The placeholder and the browser area are shown in turn, never both; isErrorPage reads
		// this visibility.
		ivEmpty.setVisibility(View.VISIBLE);
		ivHolder.setImageResource(R.drawable.img_network_err);
		areaWebBrowser.setVisibility(View.GONE);
		if (webPageEventsHandler != null) {
			webPageEventsHandler.onNetworkError();
		}
	}
	
	public void onNetworkHacked() {
	}
	
	public void setDropdownEnable(boolean enable){
		webBrowser.setDropdownEnable(enable);
	}

	@Override
	public void onKnownPageTitle(String title) {
		if (webPageEventsHandler != null) {
			webPageEventsHandler.onKnownPageTitle(title);
		}
	}

	public void setWebPageEventsHandler(IWebPageEventDelegate webPageEventsHandler) {
		this.webPageEventsHandler = webPageEventsHandler;
	}

	public void hideEmptyIndicator() {
		ivEmpty.setVisibility(View.GONE);
		areaWebBrowser.setVisibility(View.VISIBLE);
	}

	public String getUrl() {
		return webBrowser.getUrl();
	}
	
	/**
	 * Reflects the placeholder visibility, not the browser's own error flag, so hideEmptyIndicator
	 * or dismissHolder makes this false even after a failed load.
	 */
	public boolean isErrorPage(){
		return ivEmpty.getVisibility() == View.VISIBLE;
	}

	public Activity getActivity() {
		return (Activity) this.getContext();
	}

	/**
	 * manual disable gpu accelerator
	 */
	public void disableGpuAcceleratorEnable() {
		// setLayerType exists only from API level 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_NONE, null);
	    }
	}

	private int increaseNextCertificateSeq() {
		// Wraps without overflow: from Integer.MAX_VALUE - 1 the sum is Integer.MAX_VALUE, and the
		// modulo turns it into 0.
		certificateSeq = (certificateSeq + 1) % Integer.MAX_VALUE;
		return certificateSeq;
	}

	public void dismissHolder() {
		// Shows the browser area after a 500 ms delay through the app dispatcher rather than at
		// once.
		AppModule.runOnDispatcherViaHandler(new Runnable() {

			@Override
			public void run() {
				ivEmpty.setVisibility(View.GONE);
				areaWebBrowser.setVisibility(View.VISIBLE);
			}
			
		}, 500);

	}
	
}
