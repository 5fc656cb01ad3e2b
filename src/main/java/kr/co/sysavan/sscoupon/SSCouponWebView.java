package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import kr.co.sysavan.sspatcher.Logger;

public class SSCouponWebView extends RelativeLayout {

	public static String TAG = "sscoupon";

	/**
	 * Shared by all instances; commands post their follow-up loads through it, so those loads run
	 * after shouldOverrideUrlLoading has returned.
	 */
	private static Handler handler = new Handler();
	private WebView webView = null;
	private RelativeLayout failPage = null;
	/**
	 * True from a loadUrl or goBack until the page finishes or an error arrives; onPageFinished
	 * hides the failure page only while this is still true.
	 */
	private boolean isNavigating = false;
	/**
	 * Sent with every loadUrl; nothing in this class adds entries.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * Set by loadUrl(url, true) so that onPageFinished clears the history again once the new page
	 * is in it.
	 */
	private boolean clearHistoryOnLoad = false;
	private ProgressDialog progressDialog = null;
	private WebViewListener listener = null;
	private CouponCallback couponCallback = null;
	private CheckCallback checkCallback = null;

	public SSCouponWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must exist before the client calls CookieSyncManager.getInstance() in onPageFinished and
		// shouldOverrideUrlLoading.
		CookieSyncManager.createInstance(context);

		addView(View.inflate(context, R.layout.coupon_webview, null));

		this.webView = (WebView) this.findViewById(R.id.webview);
		this.webView.setBackgroundColor(Color.BLACK);

		this.failPage = (RelativeLayout) this.findViewById(R.id.loading_fail_page);
		this.findViewById(R.id.close_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null) {
					listener.onClose();
				}
			}
		});
		this.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		setLoadingFailPageVisible(false);

	}

	/**
	 * Null, empty and whitespace-only strings all count as blank, e.g. "  " gives true.
	 */
	public static boolean isBlank( String s ) {
		return s==null || s.trim().length()==0;
	}

	/**
	 * Afterwards webView is null, so methods that use it must not be called on this view again.
	 */
	synchronized public void destroyWebView() {
		if( this.webView != null ) {
			this.webView.destroy();
			this.webView = null;
		}
	}

	/**
	 * History cleared here still gains the entry of the page being loaded; clearing it again in
	 * onPageFinished leaves that new page as the only entry.
	 */
	public void loadUrl(String url, boolean clearFirst) {
		if( clearFirst ) {
			this.webView.clearHistory();
			this.clearHistoryOnLoad = true;
		}

		this.isNavigating = true;
		setLoadingNowPageVisible(true);

		if(!isBlank(url) && url.equals(webView.getUrl())) {
			url = webView.getUrl();
		}

		this.webView.loadUrl(url, headers);
	}

	public void configure(CouponConfig config, WebViewListener listener) {
		// Each flag is true only when its key holds "true" in any letter case; a missing key or
		// any other value gives false.
		boolean overview = "true".equalsIgnoreCase( (String)config.get("overview") );
		boolean overwriteUserAgent = "true".equalsIgnoreCase( (String)config.get("overwriteuseragent") );

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new CouponWebClient());
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.getSettings().setSupportZoom(false);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setSupportMultipleWindows(true);
		// The one overview flag turns on both overview mode and the wide viewport.
		this.webView.getSettings().setLoadWithOverviewMode(overview);
		this.webView.getSettings().setUseWideViewPort(overview);
		// Every load goes to the network and never uses the cache.
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.webView.setVerticalFadingEdgeEnabled(false);
		this.webView.setHorizontalFadingEdgeEnabled(false);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);

		if( overwriteUserAgent ) {
			this.webView.getSettings().setUserAgentString("SSCoupon_aos");
		}

		// Set default focus on webview
		this.webView.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus again on touch down or up; returning false leaves the event to
		// the WebView's own handling.
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Replaces the black background set in the constructor.
		this.webView.setBackgroundColor(0xFF444444);

		// resumeTimers acts on JavaScript timers process-wide, not only for this WebView.
		this.webView.resumeTimers();

		this.listener = listener;

		// Callbacks are copied at configure time, so later changes to the config do not reach this
		// view.
		this.couponCallback = config.couponCallback;
		this.checkCallback = config.checkCallback;

		// The query string is appended after "?", e.g. url "/coupon" and query "a=1" give
		// "/coupon?a=1"; clearFirst makes that page the only history entry once it has loaded.
		loadUrl((String)config.get("url") + "?" + config.getQueryString(getContext()), true);
	}

	public void goBack() {
		// Marks a navigation in progress, so that when the earlier page finishes, the failure page
		// is hidden.
		this.isNavigating = true;
		setLoadingNowPageVisible(true);

		// The page before the current one is loaded through loadUrl; with none, the current one
		// is reloaded.
		WebBackForwardList history = this.webView.copyBackForwardList();
		int index = history.getCurrentIndex();
		String url = index > 0 ? history.getItemAtIndex(index - 1).getUrl() : this.webView.getUrl();
		this.webView.goBack();
		loadUrl(url, false);

	}
	public String getCurrentUrl() {
		return this.webView.getUrl();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before the superclass call, while the view is still attached to its window.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		destroyWebView();

		super.onDetachedFromWindow();
	}

	/**
	 * Handles page-started, page-finished and error events and intercepts the page's own
	 * navigations; it reads and writes the outer view's flags and callbacks.
	 */
	public class CouponWebClient extends WebViewClient {

		/**
		 * lastLoadTime and lastUrl remember the previous intercepted URL, so that a repeat within
		 * 2000 ms can be suppressed.
		 */
		private long lastLoadTime = 0;
		private String lastUrl = "";

		String getParam(final Uri uri, final String key) {
			final String value = uri.getQueryParameter(key);
			return value==null ? "" : value;
		}

		/**
		 * Only the query is used. The action is matched ignoring case, and an unknown or missing
		 * action does nothing.
		 */
		protected void handleCouponCommand(final String url) {
			final Uri uri = Uri.parse(url);
			if(CouponManager.debug) {
				Logger.debug("webclient", "processCouponCommand  host: "+uri.getHost() +" query: "+uri.getQuery());
				Toast.makeText(getContext(), ""+uri.getQuery(), Toast.LENGTH_SHORT).show();
			}
			String action = getParam(uri,"action");
			if(action.equalsIgnoreCase("register")) {
				final String status = getParam(uri,"status");
				final String next_url = getParam(uri,"next_url");
				final String item_id = getParam(uri,"item_id");
				final String coupon_code = getParam(uri,"coupon_code");

				// The work is posted rather than run inline. A status of "success" in any case
				// stores a coupon stamped with the current time. A callback that returns true
				// takes over navigation; otherwise next_url is loaded, even if it is blank.
				handler.post(new Runnable() {
					@Override public void run() {
						boolean handled = false;
						if("success".equalsIgnoreCase(status)) {
							CouponManager.Coupon c = new CouponManager.Coupon(coupon_code, item_id, Calendar.getInstance().getTimeInMillis());
							CouponManager.addCoupon(c);
							if(couponCallback!=null) {
								handled = couponCallback.onRegisterSuccess(SSCouponWebView.this, c, next_url);

							}
						} else {
							if(couponCallback!=null) {
								handled = couponCallback.onRegisterFail(SSCouponWebView.this, status, next_url);
							}
						}
						if(!handled) {
							loadUrl(next_url, false);
						}
					}
				});

			} else if(action.equalsIgnoreCase("close")) {
				// Same effect as the close button.
				if(listener!=null) {
					listener.onClose();
				}

			} else if(action.equalsIgnoreCase("set")) {
				// The back button stays enabled unless enable_backbutton is "false" in any case,
				// so a missing parameter enables it; "enable_backbutton=FALSE" disables it.
				final String enable_backbutton = getParam(uri,"enable_backbutton");
				final String load_url = getParam(uri,"load_url");

				if(listener!=null) {
					listener.onBackEnabledChanged(!"false".equalsIgnoreCase(enable_backbutton));
				}
				if(!isBlank(load_url)) {
					handler.post(new Runnable() {
						@Override public void run() {
							loadUrl(load_url, false);
						}
					});
				}

			} else if(action.equalsIgnoreCase("check_alreadyused")) {
				// Runs inline, not posted. hasCoupon is computed before the callback is asked; if
				// the callback does not handle it, yes_next_url is loaded when the coupon is
				// already recorded and no_next_url otherwise.
				final String coupon_code = getParam(uri,"coupon_code");
				final String item_id = getParam(uri,"item_id");
				final String yes_next_url = getParam(uri,"yes_next_url");
				final String no_next_url = getParam(uri,"no_next_url");

				boolean hasCoupon = CouponManager.hasCoupon(coupon_code);
				if(CouponManager.debug) {
					Toast.makeText(getContext(), "hasCoupon : "+hasCoupon, Toast.LENGTH_SHORT).show();
				}
				boolean handled = false ;

				if(checkCallback!=null) {
					handled = checkCallback.onCheckAlreadyUsed(SSCouponWebView.this, coupon_code, item_id, yes_next_url, no_next_url);
				}
				if(!handled) {
					if(hasCoupon) {
						loadUrl(yes_next_url, false);
					} else {
						loadUrl(no_next_url, false);
					}
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Logger.debug("webclient","onPageFinished url: "+url);
			// Flushes cookies to storage after every page.
			CookieSyncManager.getInstance().sync();

			// After onReceivedError has cleared the flag, the finish event of the failed load
			// leaves the failure page visible.
			if( isNavigating ) {
				isNavigating = false;
				setLoadingFailPageVisible(false);
			}

			if( clearHistoryOnLoad ) {
				view.clearHistory();
			}
			clearHistoryOnLoad = false;
			// The overlay is hidden on every finish, including after an error.
			setLoadingNowPageVisible(false);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Logger.debug("webclient","onPageStarted url: "+url + " "+favicon);
			// Shown on every page start, including ones not started through loadUrl.
			setLoadingNowPageVisible(true);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			Logger.info("webclient","onReceivedError ercode:"+errorCode+" des:"+description+" failUrl:"+failingUrl+" weburl:"+view.getUrl());
			// Clearing the flag here keeps the failure page from being hidden by the
			// onPageFinished that follows.
			isNavigating = false;
			setLoadingFailPageVisible(true);
		}


		/**
		 * Always returns true, so the WebView never navigates by itself. A repeat of the same URL,
		 * ignoring case, within 2000 ms of the previous call is suppressed. lastLoadTime moves on
		 * every call, so a command repeated at 0, 1500 and 3000 ms runs only at 0, because 3000 is
		 * less than 1500+2000.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			long now = System.currentTimeMillis();

			boolean doload = (!url.equalsIgnoreCase(lastUrl) || (now >= (lastLoadTime+2000)));
			lastLoadTime = now;

			lastUrl = url;

			if(doload) {
				Logger.info("webclient","urlLoading: "+url );
				// The prefix check is case-sensitive.
				if(url.startsWith("sscoupon://")) {
					handleCouponCommand(url);

				} else {
					loadUrl(url, false);
				}

			} else if(!url.startsWith("sscoupon://")) {
				// The same URL again within 2 seconds is loaded directly; a command is not run again.
				loadUrl(url, false);
			}
			CookieSyncManager.getInstance().sync();
			return true;
		}
	}

	public void setLoadingFailPageVisible(boolean isVisible) {
		this.failPage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	public void setLoadingNowPageVisible(boolean isVisible) {
		this.findViewById(R.id.loading_now_page).setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * onClose comes from the close button or a close command; onBackEnabledChanged comes only from
	 * a set command.
	 */
	public interface WebViewListener {
		public void onClose();
		public void onBackEnabledChanged(boolean enabled);
	}
}
