// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.AdMob calls.
// No ad network is reachable here, so every load answers "no fill" on the main thread, as the SDK's callback
// would; only a test may set fill. loads counts the loads asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  public static boolean fill = false;
  public static int loads = 0;

  private AdListener adListener = new AdListener() {
  };

  public AdView(Context context) {
    super(context);
  }

  /**
   * Ignores the size, whereas the SDK keeps it for the banner it shows.
   */
  public void setAdSize(AdSize adSize) {
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    loads++;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (fill) {
          adListener.onAdLoaded();
        } else {
          adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
      }
    });
  }

  /**
   * Does nothing, while the SDK pauses the view's ad activity.
   */
  public void pause() {
  }

  public void destroy() {
    adListener = new AdListener() {
    };
  }
}
