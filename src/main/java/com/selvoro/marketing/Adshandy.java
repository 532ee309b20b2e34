/*
 * Shows an HTML ad in a WebView added to a given LinearLayout. The ad is either loaded from a
 * server URL built from the activity title and user parameters, or taken from HTML set through
 * setAdHTML. The view stays hidden until start begins a load and the first page-finished or error
 * callback reaches setLayout, which shows or hides it and reports the result once to the listener.
 */
package com.selvoro.marketing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Locale;

public class Adshandy {

	private final static int VERSION = 2;
	private WebView webView;
	private String appNameUrl;
	private String paramUrl;
	private Activity activity;

	private boolean adAvailable = false;

	private boolean runLoad;

	private Ad.OnAdListener onAdListener;

	private String html;

	Adshandy(Activity activity, LinearLayout linearLayout) {

		this.activity = activity;

		this.paramUrl = UserInfos.UserParams(activity).toString();

		// A title such as "My App 2!" yields "myapp2", which becomes the subdomain of the ad host.
		this.appNameUrl = activity
				.getTitle()
				.toString()
				.toLowerCase(Locale.US)
				.replaceAll("[^a-z0-9]", ""); // only pull letters/numbers

		this.webView = new WebView(activity);
		this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setWebViewClient(new LinkWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setBackgroundColor(Color.TRANSPARENT);

		// software layer type is only available on API 11 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ApiLevel11AndHigher.setWebView(this.webView);
		}

		// All Ads start hidden. Listener needs to expose the visibility.
		this.webView.setVisibility(View.GONE);

		// add adView to linearLayout
		linearLayout.addView(this.webView);
	}

	private static void logMessage(String tag, String msg) {
		Log.v(tag, msg);
		System.out.println("[" + tag + "] " + msg);
	}

	public void setAdHTML(String html) {
		this.html = html;
	}

	public String getAdHTML() {
		return html;
	}

	public void clearAdHTML() {
		html = null;
	}

	/**
	 * Calls stop first to hide the view and halt any load in progress before the flags are reset.
	 */
	void start() {

		stop();

		adAvailable = false;
		runLoad = true;

		if (html == null) {

			// You must have INTERNET permission for WebView
			String url = "https://" + appNameUrl
					+ ".android.adserver.example/android/ad/talking/ad_top.pl?";
			url += paramUrl;
			url += "&activity=" + activity.getClass().getName();
			url += "&version=" + VERSION;
			url += "&" + System.currentTimeMillis(); // safeguard against
														// caching

			// load the server url
			webView.loadUrl(url);
		} else {

			// The base URL gives relative links in the supplied HTML the ad host, so they pass the
			// host check in shouldOverrideUrlLoading.
			webView.loadDataWithBaseURL("https://" + appNameUrl
					+ ".android.adserver.example/android/ad/talking/", html,
					"text/html", "UTF-8", null);
		}
	}

	void stop() {
		runLoad = false;

		webView.setVisibility(View.GONE);
		webView.stopLoading();
	}

	void destroy(boolean clearCache) {
		if (clearCache) {
			webView.clearCache(clearCache);
		}
	}

	/*
	 * Sets the visibility of the webView, once a typical webPage has finished
	 * loading
	 */
	private void setLayout(boolean adLoadSuccess) {
		// Only the first callback after start takes effect; clearing runLoad makes later ones,
		// such as onPageFinished after onReceivedError or navigation inside the ad, do nothing.
		if (runLoad) {
			runLoad = false;
			this.adAvailable = adLoadSuccess;
			if (adAvailable) {
				webView.setVisibility(View.VISIBLE);
			} else {
				webView.setVisibility(View.GONE);
			}

			if (onAdListener != null) {
				onAdListener.isAdAvailable(this.adAvailable);
			}
		}
	}

	void setVisibility(int visibility) {
		webView.setVisibility(visibility);
	}

	boolean isAdAvailable() {
		return adAvailable;
	}

	void setOnAdshandyListener(Ad.OnAdListener onAdListener) {
		this.onAdListener = onAdListener;
	}

	private class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("https://" + appNameUrl + ".")) {
				// Only open external links within a browser
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			} else {
				// open internal links within this applications web page
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// A final URL containing "noad.html" counts as no ad, and any other finished page
			// counts as a loaded ad.
			if (url.contains("noad.html")) {
				setLayout(false);
			} else {
				setLayout(true);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			setLayout(false);
		}

	}

	/**
	 * Keeps the setLayerType call, which needs API 11, in its own class that is only reached after
	 * the SDK_INT check.
	 */
	@SuppressLint("NewApi")
	private static final class ApiLevel11AndHigher {

		static void setWebView(WebView webView) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
