/*
 * Wraps a 320x50 AdLayout banner added to a given LinearLayout. Each start loads an ad targeted by
 * the user's age and reports once whether one arrived. AmazonAdListener callbacks feed setLayout,
 * which runLoad guards so only the first result after start reaches the listener.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.selvoro.settings.AdCode;
import com.selvoro.settings.User;

public class Amazon {

	private static final boolean TEST = false; // TEST or LIVE

	private Ad.OnAdListener onAdListener;
	private AdLayout adView;

	private boolean runLoad = false;
	private boolean adAvailable = false;

	Amazon(Activity activity,LinearLayout linearLayout) {

		// Developer Options
		AdRegistration.enableLogging(TEST);
		AdRegistration.enableTesting(TEST);

		// App Key
        String applicationKey = AdCode.AMAZON;
       
		adView = new AdLayout(activity, AdSize.SIZE_320x50);
		// If registering the key throws, the constructor returns before the view is added to the
		// layout and before the listener is attached.
		try {
            // register the app key before any ad request
            AdRegistration.setAppKey(applicationKey);
        }
        catch (Exception e) {
            Log.e("AmazonAds", "Exception thrown: " + e.toString());
            return;
        }
		
		// add adView to linearLayout
		linearLayout.addView(adView);

		// setup the AdLayout listener
		adView.setListener(new AmazonAdListener());
	}

	void start() {

		stop();

		adAvailable = false;
		runLoad = true;

		// create an ad targeting options instance
		AdTargetingOptions adOptions = new AdTargetingOptions();
		// Set the age of the user
		adOptions.setAge(User.AGE);

		// Call load Ad here
		adView.loadAd(adOptions);
	}

	void stop() {

		runLoad = false;
		// The banner stays hidden until onAdLoaded makes it visible again.
		adView.setVisibility(View.GONE);
	}

	void resume() {
	}

	void pause() {
	}

	void destroy() {
		if (adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
	}

	public void setOnAmazonListener(Ad.OnAdListener onAmazonListener) {
		this.onAdListener = onAmazonListener;
	}

	/**
	 * onAdLoaded shows the view on every load, but the listener is told only once per start.
	 */
	private void setLayout(boolean adLoadSuccess) {
		if (runLoad) {
			runLoad = false;
			this.adAvailable = adLoadSuccess;
			
			if (onAdListener != null) {
				onAdListener.isAdAvailable(this.adAvailable);
			}
		}
	}

	class AmazonAdListener extends DefaultAdListener {

		@Override
	    public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
	        Log.i ("AmazonAds", adProperties.getAdType().toString() + " ad loaded successfully.");
	        adView.setVisibility (View.VISIBLE);
	        setLayout(true);
	    }

	    @Override
	    public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, AdError error) {
	        Log.w ("AmazonAds", "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
	        setLayout(false);
	    }

	    @Override
	    public void onAdExpanded(com.amazon.device.ads.Ad ad){
	        Log.i ("AmazonAds", "Ad expanded.");
	        // Expand and collapse are routed to pause and resume, whose bodies are empty.
	        pause();
	    }

	    @Override
	    public void onAdCollapsed(com.amazon.device.ads.Ad ad){
	        Log.i ("AmazonAds", "Ad collapsed.");
	        resume();
	    }
	}
}
