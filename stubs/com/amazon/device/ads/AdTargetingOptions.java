// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
package com.amazon.device.ads;

public class AdTargetingOptions {
  /**
   * Ignores the age, unlike the SDK, which keeps it for targeting.
   */
  public AdTargetingOptions setAge(int age) {
    return this;
  }
}
