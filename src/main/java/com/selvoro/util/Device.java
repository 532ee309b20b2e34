/*
 * Masks the screen-size bits of the configuration; the comparison counts large and xlarge screens
 * as tablets.
 */
package com.selvoro.util;

import android.content.Context;
import android.content.res.Configuration;

public class Device {
  public static boolean isTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
