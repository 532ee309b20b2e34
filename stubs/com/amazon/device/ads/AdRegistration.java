// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
package com.amazon.device.ads;

public class AdRegistration {
  public static void enableLogging(boolean enable) {
  }

  public static void enableTesting(boolean enable) {
  }

  /**
   * Empty here, unlike the SDK, which registers the app key.
   */
  public static void setAppKey(String key) {
  }
}
