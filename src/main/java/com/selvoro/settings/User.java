/*
 * A fixed value, read neither from the user nor from the device.
 */
package com.selvoro.settings;

public class User {
  // age that the ad targeting uses
  public static final int AGE = 18;
}
