/*
 * Builds store links as plain strings: the publisher's search page, and a product page whose
 * referrer names where the click came from. Arguments are inserted unencoded.
 */
package com.selvoro.util;

/** Links to the store pages of the publisher and its apps. */
public class Store {
  private static final String PUBLISHER = "Selvoro";

  public static String getPublisherLink() {
    return "market://search?q=pub:" + PUBLISHER;
  }

  public static String getProductLink(String packageId, String source) {
    // %3D is the encoded equals sign, so source DefaultBanner yields the referrer
    // utm_source=DefaultBanner.
    return "market://details?id=" + packageId + "&referrer=utm_source%3D" + source;
  }

  // the package id as read from a text file, without the white space around it
  public static String getBasePackageId(String packageName) {
    return packageName.trim();
  }
}
