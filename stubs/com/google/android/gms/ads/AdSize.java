// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.AdMob calls.
package com.google.android.gms.ads;

public class AdSize {
  /**
   * Carries no dimensions, unlike the SDK's 320 by 50 banner size.
   */
  public static final AdSize BANNER = new AdSize();
}
