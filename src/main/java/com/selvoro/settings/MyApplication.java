/*
 * A static mutable switch; AdTest turns it off and sets it back on after each test.
 */
package com.selvoro.settings;

import android.app.Application;

public class MyApplication extends Application {
  // whether the app shows advertisement
  public static boolean Ads = true;
}
