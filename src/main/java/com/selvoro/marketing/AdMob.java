/*
 * Wraps one Google Mobile Ads banner that it adds to a given layout, hidden at first, and reports
 * through Ad.OnAdListener whether a start() produced an ad. start() clears the state and requests
 * an ad. The listener's callbacks show the view on success and go through setLayout. setLayout
 * forwards a result only while runLoad is set, so a stop() before the callback keeps the result
 * from the listener. pause and destroy pass straight to the AdView.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMob {

	private Ad.OnAdListener onAdListener;
	private AdView adView;

	/**
	 * Set by start() and cleared by the first report or by stop(), so it marks a request whose
	 * result is still owed.
	 */
	private boolean runLoad = false;
	private boolean adAvailable = false;

	AdMob(Activity activity, LinearLayout linearLayout) {

		adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);

		// All Ads start hidden. Listener needs to expose the visibility.
		adView.setVisibility(View.GONE);

		// add adView to linearLayout
		linearLayout.addView(adView);

		// setup the AdView listener
		adView.setAdListener(new AdMobAdListener());
	}

	void start() {

		// Hides any banner shown by an earlier load before the new request.
		stop();

		adAvailable = false;
		runLoad = true;

		adView.loadAd(new AdRequest.Builder().build());
	}

	void stop() {

		runLoad = false;
		adView.setVisibility(View.GONE);
	}

	void pause() {
		adView.pause();
	}

	void destroy() {
		adView.destroy();
	}

	void setVisibility(int visibility) {
		adView.setVisibility(visibility);
	}

	/**
	 * May stay null; setLayout then records the result without telling anyone.
	 */
	void setOnAdMobListener(Ad.OnAdListener onAdMobListener) {
		this.onAdListener = onAdMobListener;
	}

	private void setLayout(boolean adLoadSuccess) {
		// Only the first callback after a start() is forwarded; later ones still change visibility
		// in onAdLoaded but reach no listener.
		if (runLoad) {
			runLoad = false;
			this.adAvailable = adLoadSuccess;

			if (onAdListener != null) {
				onAdListener.isAdAvailable(this.adAvailable);
			}
		}
	}

	class AdMobAdListener extends AdListener {

		@Override
		public void onAdLoaded() {
			Log.i("AdMob", "ad loaded successfully.");
			adView.setVisibility(View.VISIBLE);
			setLayout(true);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.w("AdMob", "Ad failed to load. Code: " + errorCode);
			setLayout(false);
		}
	}
}
