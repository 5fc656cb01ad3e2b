package kr.co.sysavan.ssboard;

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

import java.util.HashMap;

import kr.co.sysavan.sspatcher.Logger;

public class SSBoardWebView extends RelativeLayout {
    public static String TAG = "ssboard";

    public class BoardWebViewClient extends WebViewClient {
        private long lastLoadTime = 0;
        private String lastUrl = "";

        /**
         * Returns "" for an absent parameter so callers can compare it without a null check.
         */
        String getQueryParam(Uri uri, String name) {
            String val = uri.getQueryParameter(name);
            if (val == null) {
                val = "";
            }
            return val;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            long now = System.currentTimeMillis();
            // the same URL requested again within 2 seconds is loaded directly, and a command is
            // not run again
            boolean ok = !(url.equalsIgnoreCase(lastUrl)
                    && (now < (lastLoadTime + 2000)));
            // Updated even when the request was suppressed, so requests for one URL at 0, 1500 and
            // 3000 ms suppress the second (1500 < 2000) and the third (3000 < 1500 + 2000).
            lastLoadTime = now;
            lastUrl = url;
            if (ok) {
                Logger.warn("webclient", "urlLoading: " + url);
                if (url.startsWith("ssboard://")) {
                    handleBoardCommand(url);
                } else {
                    loadUrl(url, false);
                }
            }else if (!url.startsWith("ssboard://")) {
                loadUrl(url, false);
            }

            CookieSyncManager.getInstance().sync();
            // Returning true stops the WebView loading on its own, so every page goes through
            // loadUrl and its headers.
            return true;
        }

        protected void handleBoardCommand(String url) {


            Uri uri = Uri.parse(url);
            if (BoardDebug.enabled) {
                Logger.debug("webclient", "processBoardCommand  host: " + uri.getHost()
                        + " query: " + uri.getQuery());
                Toast.makeText(getContext(),
                        "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
            }
            if (getQueryParam(uri, "action").equalsIgnoreCase("close")) {
                if (closeListener != null) {
                    closeListener.onClose();
                }

            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug("webclient", "onPageFinished url: " + url);
            CookieSyncManager.getInstance().sync();

            // The failure page is hidden only when a load started by loadUrl or goBack finishes;
            // onReceivedError clears loadPending first, so a failed page that still finishes keeps
            // the failure page shown.
            if (loadPending) {
                loadPending = false;
                setLoadingFailPageVisible(false);
            }
            // History is cleared again after the new page finishes, so the page shown before the
            // load does not stay as a back entry.
            if (clearHistoryOnLoad) {
                view.clearHistory();
            }

            clearHistoryOnLoad = false;
            setLoadingNowPageVisible(false);


        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.warn("webclient", "onReceivedError ercode:" + errorCode + " des:"
                    + description + " failUrl:" + failingUrl + " weburl:"
                    + view.getUrl());
            loadPending = false;
            setLoadingFailPageVisible(true);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug("webclient", "onPageStarted url: " + url + " " + favicon);
            setLoadingNowPageVisible(true);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);


        }
    }

    public SSBoardWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public static boolean isEmpty(String s) {
        return (s == null || s.trim().length() == 0);
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Created on the thread that loads this class, which is the main thread when views are
     * inflated there.
     */
    private static Handler handler = new Handler();

    private WebView webView = null;
    private RelativeLayout loadingFailPage = null;
    private boolean loadPending = false;
    /**
     * Sent with every loadUrl request.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private boolean clearHistoryOnLoad = false;
    private ProgressDialog progressDialog = null;

    /**
     * CookieSyncManager is created here because the client calls its sync after each navigation
     * and page load.
     */
    public SSBoardWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CookieSyncManager.createInstance(context);

        addView(View.inflate(context, R.layout.ssboard_webview, null));

        webView = (WebView) findViewById(R.id.webview);
        webView.setBackgroundColor(Color.BLACK);

        loadingFailPage = (RelativeLayout) findViewById(R.id.loading_fail_page);
        findViewById(R.id.btn_close).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (closeListener != null) {
                            closeListener.onClose();
                        }

                    }
                });
        findViewById(R.id.btn_back).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SSBoardWebView.this.goBack();
                    }
                });
        setLoadingFailPageVisible(false);
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    public synchronized void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * When clearHistory is true, history is cleared now and again in onPageFinished through
     * clearHistoryOnLoad. Each call sets loadPending and shows the loading overlay until the page
     * finishes.
     */
    public void loadUrl(String url, boolean clearHistory) {
        if (clearHistory) {
            webView.clearHistory();
            clearHistoryOnLoad = true;
        }
        loadPending = true;
        setLoadingNowPageVisible(true);
        if (!isEmpty(url) && url.equals(webView.getUrl())){
            url = webView.getUrl();
        }
        webView.loadUrl(url, headers);
    }

    private OnCloseListener closeListener = null;

    /**
     * "overview" and "overwriteuseragent" are on only when their value is "true" in any case;
     * absent or other values mean off. This must run before any load, because it installs the
     * client that routes navigation and hides the overlay.
     */
    public void setup(BoardConfig config, OnCloseListener listener) {

        boolean overview = "true".equalsIgnoreCase((String) config.get("overview"));
        boolean overwriteuseragent = "true".equalsIgnoreCase((String) config.get("overwriteuseragent"));
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new BoardWebViewClient());

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(overview);
        webView.getSettings().setUseWideViewPort(overview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        if(overwriteuseragent){
            webView.getSettings ().setUserAgentString ("SSBoard_aos");
        }

        webView.requestFocus(View.FOCUS_DOWN);
        // Taps take focus back to the WebView so page inputs can receive keyboard input; returning
        // false leaves the touch to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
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

        webView.setBackgroundColor(0xFF444444);
        webView.resumeTimers();
        closeListener = listener;
        this.options =  config.options;
        // The first page starts with an empty history, so back never leaves the board's start
        // page.
        loadUrl(config.getUrl(getContext()), true);
    }

    /**
     * Goes back one page and loads it through loadUrl, so it goes through the same headers and
     * loading path as any other page; with no page before it, the current one is reloaded.
     */
    public void goBack() {
        loadPending = true;
        setLoadingNowPageVisible(true);
        WebBackForwardList history = webView.copyBackForwardList();
        int index = history.getCurrentIndex();
        // With current index 2 this takes the URL at index 1; at index 0 it is the current URL,
        // which gets reloaded.
        String backUrl = index > 0 ? history.getItemAtIndex(index - 1).getUrl() : webView.getUrl();
        webView.goBack();
        loadUrl(backUrl, false);
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    @Override
    protected void onDetachedFromWindow() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        destroyWebView();
        super.onDetachedFromWindow();
    }

    public void setLoadingFailPageVisible(boolean visible) {
        loadingFailPage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setLoadingNowPageVisible(boolean visible) {
        // Looked up by id on each call, since no field holds the loading overlay.
        findViewById(R.id.loading_now_page).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    private BoardOptions  options=null;
}
