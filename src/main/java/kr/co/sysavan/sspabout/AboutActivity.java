/*
 * Shows a WebView whose page is chosen by four tabs, with the tab URLs taken from the launching
 * intent's extras, and keeps the chosen tab highlighted across rotation. The tab strip exists
 * twice, in a landscape and a portrait container whose children share ids. updateTabLayout shows
 * the container that matches the orientation, and findVisibleView looks up ids inside whichever
 * one is shown. selectedTabId is set by onCreate, updated by the tab click listener and
 * re-highlighted by updateTabLayout. UrlOverrideClient hands links that are not http or https to
 * other apps, and mailto links carry a device summary as body text.
 */
package kr.co.sysavan.sspabout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import kr.co.sysavan.sspatcher.EventLogger;
import kr.co.sysavan.sspatcher.StorageUtils;

public class AboutActivity extends Activity {
	/**
	 * These are set together in onCreate, and only when the intent has extras and
	 * checkNetworkAvailable passes; otherwise each stays empty.
	 */
	private String recommendUrl = "";
	private String noticeUrl = "";
	private String staffUrl = "";
	private String ssbooksUrl = "";

	/**
	 * Id of the highlighted tab, which is the same in both containers. It must hold a real tab id
	 * before updateTabLayout runs, because that method calls setSelected on the view it finds, so
	 * onCreate sets it first.
	 */
	private int selectedTabId = 0;

	/**
	 * Only the landscape container's visibility is tested, and anything but VISIBLE means the
	 * portrait copy is searched. The result is right once updateTabLayout has made one container
	 * VISIBLE and the other GONE.
	 */
	private View findVisibleView(int id) {
		RelativeLayout horView = ((RelativeLayout) findViewById(R.id.tab_landscape));
		RelativeLayout verView = ((RelativeLayout) findViewById(R.id.tab_portrait));

		if(horView.getVisibility() == RelativeLayout.VISIBLE) {
			return horView.findViewById(id);
		}
		else {
			return verView.findViewById(id);
		}
	}
	
	private View findViewInContainer(int container, int id) {
		return findViewById(container).findViewById(id);
	}

	/**
	 * Builds the mailto body text: the package name and version, the device model and OS release,
	 * and the storage sizes.
	 */
	private static String buildDeviceInfo(Context ctx)
	{
		StringBuilder strAboutPhone = new StringBuilder();
		{
			String versionName = "err";
			// Any failure to look up the package leaves the version as err, so the message is
			// still built.
			try { versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Exception e) { versionName="err"; }
			strAboutPhone.append(String.format("PkgName: %s(%s)\n", ctx.getPackageName(), versionName));
		}
		strAboutPhone.append(String.format("Model: %s , OS: %s , INC:%s\n", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL));

		File intStorage = StorageUtils.getInternalStorageDir("");
		File extStorage = StorageUtils.getExternalStorageDir("");
		// Byte counts are divided by 1024 twice with integer division, giving whole mebibytes:
		// 3,221,225,472 bytes becomes 3072.
		long iTotal = StorageUtils.getTotalSize(intStorage) / 1024 / 1024;
		long iAvail = StorageUtils.getAvailableSize(intStorage) / 1024 / 1024;
		boolean isExternalStorageAvailable = StorageUtils.isExternalStorageAvailable();
		// When external storage is not available its sizes are reported as 0, so the line still
		// has four numbers.
		long eTotal = isExternalStorageAvailable ? (StorageUtils.getTotalSize(extStorage) / 1024 / 1024) : 0;
		long eAvail = isExternalStorageAvailable ? (StorageUtils.getAvailableSize(extStorage) / 1024 / 1024) : 0;
		// Locale.US keeps the digits ASCII whatever the device locale; each pair is printed as
		// total, then available.
		strAboutPhone.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", iTotal, iAvail, eTotal, eAvail));
		strAboutPhone.append("\n");

		return strAboutPhone.toString();
	}

	/**
	 * Clears the highlight while the old container is still the visible one, then swaps the
	 * containers for the current orientation and highlights selectedTabId in the new one, so
	 * neither copy keeps a stale selection.
	 */
	private void updateTabLayout() {
		findVisibleView(R.id.tab_recommend).setSelected(false);
		findVisibleView(R.id.tab_notice).setSelected(false);
		findVisibleView(R.id.tab_staff).setSelected(false);
		findVisibleView(R.id.tab_ssbooks).setSelected(false);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.tab_landscape).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_portrait).setVisibility(View.GONE);
		} 
		else {
			findViewById(R.id.tab_landscape).setVisibility(View.GONE);
			findViewById(R.id.tab_portrait).setVisibility(View.VISIBLE);
		}

		RelativeLayout top = (RelativeLayout)findViewById(R.id.layout_top);
		// Moves both overlays above the other children of layout_top; the front one is moved last
		// so it ends on top.
		top.bringChildToFront(findViewById(R.id.top_overlay_back));
		top.bringChildToFront(findViewById(R.id.top_overlay_front));

		findVisibleView(selectedTabId).setSelected(true);
	}

	/**
	 * Returns true only for an active Wi-Fi network or a mobile network with a known subtype. A
	 * missing service, no active network or any other type gives false, and the TelephonyManager
	 * is fetched only for the null check.
	 */
	public Boolean checkNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (conMgr == null || telManager == null) {
			return false;
		}

		NetworkInfo network = conMgr.getActiveNetworkInfo();
		if (network == null) {
			return false;
		}

		int networkType = network.getType();
		int networkSubtype = network.getSubtype();

		if (networkType == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		else if (networkType == ConnectivityManager.TYPE_MOBILE && networkSubtype != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			// TODO networkSubtype에 따라서 false를 결정할 수 있다.
			return true;
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Swapping the containers here keeps the stored tab highlighted after the configuration
		// change.
		this.updateTabLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedTabId = R.id.tab_notice;

		setContentView(R.layout.about_activity);

		// setting webview
		WebView contentView = ((WebView)findViewById(R.id.webview));
		contentView.setWebViewClient(new UrlOverrideClient());
		contentView.getSettings().setJavaScriptEnabled(true);        
		contentView.getSettings().setLoadWithOverviewMode(true);            
		contentView.getSettings().setUseWideViewPort(true);
		// LOAD_NO_CACHE fetches every page from the network, so each tab switch loads fresh
		// content.
		contentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.updateTabLayout();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (checkNetworkAvailable()) {
					recommendUrl = bundle.getString("recommend_url");
					noticeUrl = bundle.getString("notice_url");
					staffUrl = bundle.getString("staff_url");
					ssbooksUrl = bundle.getString("ssbooks_url");

					contentView.loadUrl(noticeUrl);
				}
				else {
					Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
				}
			}
		}

		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// One listener serves all eight tab views. Both containers use the same ids, so v.getId()
		// picks the same branch whichever copy was tapped. Storing the id lets a later rotation
		// highlight the matching tab in the other container.
		OnClickListener tabClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView webview = (WebView)findViewById(R.id.webview);
				ImageView titleView = (ImageView)findViewById(R.id.img_title);
				String action = "";

				findVisibleView(R.id.tab_recommend).setSelected(false);
				findVisibleView(R.id.tab_notice).setSelected(false);
				findVisibleView(R.id.tab_staff).setSelected(false);
				findVisibleView(R.id.tab_ssbooks).setSelected(false);

				v.setSelected(true);

				selectedTabId = v.getId();

				if (v.getId() == R.id.tab_recommend) {
					webview.loadUrl(recommendUrl);
					titleView.setImageResource(R.drawable.tab_title_recommend);
					action = "ab_recommend";
				}
				else if (v.getId() == R.id.tab_notice) {
					webview.loadUrl(noticeUrl);
					titleView.setImageResource(R.drawable.tab_title_notice);
					action = "ab_notice";
				}
				else if (v.getId() == R.id.tab_staff) {
					webview.loadUrl(staffUrl);
					titleView.setImageResource(R.drawable.tab_title_staff);
					action = "ab_staff";
				}
				else if (v.getId() == R.id.tab_ssbooks) {
					webview.loadUrl(ssbooksUrl);
					titleView.setImageResource(R.drawable.tab_title_ssbooks);
					action = "ab_ssbooks";
				}
				
				// Logs the tab's event name, for example ab_staff for the staff tab.
				EventLogger.getInstance().logEvent(action);
			}
		};
		
		// Both containers are wired here, because updateTabLayout may later show the one that is
		// now hidden.
		findViewInContainer(R.id.tab_landscape, R.id.tab_recommend).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_landscape, R.id.tab_notice).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_landscape, R.id.tab_staff).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_landscape, R.id.tab_ssbooks).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_portrait, R.id.tab_recommend).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_portrait, R.id.tab_notice).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_portrait, R.id.tab_staff).setOnClickListener(tabClickListener);
		findViewInContainer(R.id.tab_portrait, R.id.tab_ssbooks).setOnClickListener(tabClickListener);
	}

	@Override
	protected void onPause() {
		WebView contentView = ((WebView)findViewById(R.id.webview));
		if (contentView != null) {
			// pauseTimers acts on every WebView in the process, not only this one; onResume
			// restarts the timers.
			contentView.pauseTimers();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		WebView contentView = ((WebView)findViewById(R.id.webview));
		if (contentView != null) {
			contentView.resumeTimers();
		}

		super.onResume();
	}

	// No app takes the link, so the page stays as it is.
	private void startIfHandled(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Returning false lets the WebView load the URL itself; returning true marks it as dealt with
	 * here.
	 */
	private class UrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}

			// This browsable VIEW intent, tagged with this app's package name, is used only for
			// schemes other than sms, tel and mailto, which each replace it with a new intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

			// sms and mailto open a compose screen through ACTION_SENDTO. tel opens the dialer
			// with the number filled in, without placing the call.
			if (url.startsWith("sms:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startIfHandled(intent);
			} else if (url.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startIfHandled(intent);
			} else if (url.startsWith("mailto:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(view.getContext()));
				startIfHandled(intent);
			} else {
				// For an unknown scheme with no app to handle it, the method returns false and the
				// WebView tries the URL itself.
				try{
					startActivity(intent);
					return true;
				} 
				catch(ActivityNotFoundException e) {
					return false;
				}
			}

			return true;
		}
	}
}
