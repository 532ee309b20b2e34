/*
 * Builds two strings about the app and the device from PackageManager and the default locale at
 * call time. One is a query-style parameter string, the other a comma-separated list of installed
 * packages that carry the publisher's prefix.
 */
package com.selvoro.marketing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/** What the ad servers are told about the app and the device: no identifiers of the device. */
public class UserInfos {

	private static final String PUBLISHER = "com.selvoro.";

	public static String UserParams(Context context) {
		// Stays 0 when the package lookup for this app fails.
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// no version
		}
		Locale locale = Locale.getDefault();
		// Values go in unencoded, giving for example
		// package=…&app_version=12&language=en&country=US&sdk=30.
		return "package=" + context.getPackageName() + "&app_version=" + version + "&language="
				+ locale.getLanguage() + "&country=" + locale.getCountry() + "&sdk=" + Build.VERSION.SDK_INT;
	}

	public static String getOwnAppsInstalled(Context context) {
		StringBuilder apps = new StringBuilder();
		// Two matching packages give a,b; none gives an empty string, as the comma is added only
		// between names.
		for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
			if (packageInfo.packageName.startsWith(PUBLISHER)) {
				if (apps.length() > 0) {
					apps.append(",");
				}
				apps.append(packageInfo.packageName);
			}
		}
		return apps.toString();
	}
}
