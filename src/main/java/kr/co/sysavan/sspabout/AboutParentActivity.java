/*
 * Shows one web page in a WebView under a title image, and the close button finishes the activity.
 * onCreate accepts two launch forms. When the extra type equals new, the title and lang extras
 * choose the title image through setTitleType, and the url extra is loaded without a network
 * check. In the other form, the url extra is loaded only if checkNetworkAvailable passes, with the
 * device language added as a query parameter. ParentUrlOverrideClient keeps http and https pages
 * in the WebView and hands other schemes to apps.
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
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

public class AboutParentActivity extends Activity {
	/**
	 * Selects the title drawable. The two-argument setTitleType covers PRIVACY, TERMS and NOTICE,
	 * and the one-argument form covers TO_PARENT and HELP.
	 */
	public enum TitleType {
		TO_PARENT, HELP, NOTICE, PRIVACY, TERMS
	}

	String mMainUrl = "";

	/**
	 * Changed only in the new launch form; the other form leaves it at TO_PARENT and sets no title
	 * image.
	 */
	TitleType mTitleType = TitleType.TO_PARENT;

	/**
	 * Returns true for Wi-Fi or for a mobile network with a known subtype, and false when a
	 * service is missing, there is no active network or the type is anything else.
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_parent_activity);

		// setting webview
		WebView contentView = ((WebView)findViewById(R.id.webview));
		contentView.setWebViewClient(new ParentUrlOverrideClient());
		contentView.getSettings().setJavaScriptEnabled(true);        
		contentView.getSettings().setLoadWithOverviewMode(true);            
		contentView.getSettings().setUseWideViewPort(true);
		contentView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		Intent intent = getIntent();
		if (intent != null) {
			String type = intent.getStringExtra("type");

			if (type != null && type.equals("new")) {
				// title type
				String title = intent.getStringExtra("title");
				// privacy and terms pick their own titles; any other title, or none, gives NOTICE.
				if (title != null) {
					if (title.equals("privacy")) {
						mTitleType = TitleType.PRIVACY;
					} 
					else if (title.equals("terms")) {
						mTitleType = TitleType.TERMS;
					} 
					else {
						mTitleType = TitleType.NOTICE;
					}
				} 
				else {
					mTitleType = TitleType.NOTICE;
				}

				// language type
				String languageType = intent.getStringExtra("lang");
				// Without a lang extra the device's language code decides, so the Korean images
				// appear whenever that code is ko.
				if (languageType == null) {
					languageType = Locale.getDefault().getLanguage();
				}

				setTitleType(mTitleType, languageType);

				mMainUrl = intent.getStringExtra("url");
				contentView.loadUrl(mMainUrl);
			} else {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {        
					if (!checkNetworkAvailable()) {
						Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					} 
					else {
						mMainUrl = bundle.getString("url");

						String language = Locale.getDefault().getLanguage();

						if (mMainUrl.contains("?")) {
							if (!mMainUrl.contains("language=")) {
								mMainUrl = mMainUrl + "&language=" + language;
							}
						} 
						else {
							mMainUrl = mMainUrl + "?language=" + language;
						}

						contentView.loadUrl(mMainUrl);
					}
				}
			}
		}

		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		WebView contentView = ((WebView)findViewById(R.id.webview));
		if (contentView != null) {
			// destroy releases the WebView's internal resources; the view must not be used after
			// this.
			contentView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		WebView contentView = ((WebView)findViewById(R.id.webview));
		if (contentView != null) {
			// pauseTimers pauses the JavaScript timers of every WebView in the process; onResume
			// restarts them.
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

	/**
	 * Maps TO_PARENT and HELP to their title images.
	 */
	public void setTitleType(TitleType titleType) {
		int titleResourceID = 0;

		switch (titleType) {
		case TO_PARENT:
			titleResourceID = R.drawable.title_to_parent;
			break;

		case HELP:
			titleResourceID = R.drawable.title_help;
			break;
		}

		ImageView imageview = (ImageView) findViewById(R.id.img_title);
		imageview.setImageResource(titleResourceID);
	}

	public void setTitleType(TitleType titleType, String languageType) {
		int titleResourceID = 0;

		// ko selects the Korean drawables. PRIVACY and TERMS have their own images, and every
		// other type, including TO_PARENT and HELP, gets the notice image.
		if (languageType != null && languageType.equals("ko")) {
			switch (titleType) {
			case PRIVACY:
				titleResourceID = R.drawable.title_privacy_ko;
				break;

			case TERMS:
				titleResourceID = R.drawable.title_terms_ko;
				break;

			default:
				titleResourceID = R.drawable.title_notice_ko;
				break;
			}
		} else {
			switch (titleType) {
			case PRIVACY:
				titleResourceID = R.drawable.title_privacy;
				break;

			case TERMS:
				titleResourceID = R.drawable.title_terms;
				break;

			default:
				titleResourceID = R.drawable.title_notice;
				break;
			}
		}

		ImageView imageview = (ImageView) findViewById(R.id.img_title);
		imageview.setImageResource(titleResourceID);

		// The header and close images are set too, whatever the type or language.
		imageview = (ImageView) findViewById(R.id.img_header);
		imageview.setImageResource(R.drawable.header_image);

		imageview = (ImageView) findViewById(R.id.btn_close);
		imageview.setImageResource(R.drawable.btn_close_image);
	}

	private class ParentUrlOverrideClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}

			// This browsable VIEW intent is kept only for schemes other than sms, tel and mailto.
			// Those three build their own intent and reach the shared startActivity below.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

			if (url.startsWith("sms:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} 
			else if (url.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			} 
			else if (url.startsWith("mailto:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			} 
			else {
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

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app takes the link, so the page stays as it is.
			}
			return true;
		}
	}
}
