// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
package com.amazon.device.ads;

public class AdProperties {
  /**
   * Always answers IMAGE_BANNER, whereas the SDK reports the type of the ad that loaded.
   */
  public String getAdType() {
    return "IMAGE_BANNER";
  }
}
