// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
// No ad network is reachable here, so every load answers "no fill" on the main thread, as the SDK's callback
// would; only a test may set fill. loads counts the loads asked for.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
  public static boolean fill = false;
  public static int loads = 0;

  private DefaultAdListener listener = new DefaultAdListener();

  /**
   * The size is ignored, unlike the SDK, which lays the ad out at it.
   */
  public AdLayout(Activity activity, AdSize adSize) {
    super(activity);
  }

  public void setListener(DefaultAdListener listener) {
    this.listener = listener;
  }

  public boolean loadAd(AdTargetingOptions options) {
    loads++;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (fill) {
          listener.onAdLoaded(AdLayout.this, new AdProperties());
        } else {
          listener.onAdFailedToLoad(AdLayout.this, new AdError("NO_FILL", "no ad network is reachable"));
        }
      }
    });
    return true;
  }

  /**
   * Only drops the listener, whereas the SDK also releases the ad view.
   */
  public void destroy() {
    listener = new DefaultAdListener();
  }
}
