/*
 * Picks the house advert: for any id it returns an Advert for a per-id PNG in the app's files
 * directory. That PNG is filled from the bundled default banner on first use. Advert only holds
 * the file path and an apk label.
 */
package com.selvoro.marketing;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Selects the house advert to show; the one shipped is the default banner in assets/adshandy. */
public class AdSelect {

	private static final String DEFAULT_BANNER = "adshandy" + File.separator + "default_banner.png";

	private Activity activity;

	public AdSelect(Activity activity) {
		this.activity = activity;
	}

	// the image is copied once from the assets to the app's files, where BitmapFactory.decodeFile reads it
	public Advert getAdvert(int id) {
		// Id 3 gives advert_3.png; once that file exists it is reused and never copied again.
		File file = new File(activity.getFilesDir(), "advert_" + id + ".png");
		if (!file.exists()) {
			try {
				InputStream in = activity.getAssets().open(DEFAULT_BANNER);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				// A failed copy is only printed, and the Advert is still returned with this path.
				System.out.println("[AdSelect] " + e.getMessage());
			}
		}
		// The apk label is the same for every id.
		return new Advert(file.getPath(), "legacy");
	}

	public static class Advert {
		private String filepath;
		private String apk;

		Advert(String filepath, String apk) {
			this.filepath = filepath;
			this.apk = apk;
		}

		public String getFilepath() {
			return filepath;
		}

		public String getAPK() {
			return apk;
		}
	}
}
