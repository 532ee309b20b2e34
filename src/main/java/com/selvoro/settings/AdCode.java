/*
 * Holds one public constant for the Amazon ads setup.
 */
package com.selvoro.settings;

public class AdCode {
  // app key that Amazon registers: a placeholder, no real key is shipped
  public static final String AMAZON = "amazon-app-key-placeholder";
}
