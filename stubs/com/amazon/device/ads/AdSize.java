// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
package com.amazon.device.ads;

public class AdSize {
  /**
   * Carries no width or height, unlike the SDK's 320 by 50 size.
   */
  public static final AdSize SIZE_320x50 = new AdSize();
}
