// Stand-in for the Amazon Mobile Ads SDK, which no registry here serves: only what com.selvoro.marketing.Amazon calls.
package com.amazon.device.ads;

public class AdTargetingOptions {
  int age;

  public AdTargetingOptions setAge(int age) {
    this.age = age;
    return this;
  }
}
