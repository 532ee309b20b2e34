/*
 * Fills an ImageView with a promotional image fetched by POST and opens a linked page when the
 * image is tapped. start schedules a Timer task that posts to the Handler, which starts
 * DownloadFileAsync. That task keeps the last path segment of the final request URL as redirectId
 * and decodes the body into the bitmap that finishDownload shows. A click sends redirectId through
 * DownloadDirectURL, whose response body is opened as a URL.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.QualityAssurance;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class AppSpot implements View.OnClickListener {

	// URLs
	private static final String URL_IMAGE = "https://appspot.android.adserver.example/android/ad/appspot/appspot.pl";
	private static final String URL_REDIRECT = "https://appspot.android.adserver.example/android/ad/appspot/redirect.pl";

	// Delays
	public static final long DELAY_NONE = 0;
	/**
	 * Delays in milliseconds for start; DELAY_DEFAULT waits half a second.
	 */
	public static final long DELAY_DEFAULT = 500l;

	// Internet Variables
	private DownloadFileAsync downloadFileAsync;
	private String userAgent = "";
	/**
	 * Written on the background thread by DownloadFileAsync and read in onClick on the main
	 * thread; it stays empty until a download reaches the server.
	 */
	private String redirectId = "";

	// Android Parents
	private Activity activity;
	private Timer timer;
	private ImageView imageView;
	/**
	 * Bound to the thread that constructs AppSpot, so runnables posted from the timer thread run
	 * there.
	 */
	private Handler handler = new Handler();

	// AppSpot variables
	private String callby;

	public AppSpot(Activity activity, ImageView img, String callby) {
		// class variables
		this.activity = activity;
		this.imageView = img;
		this.callby = callby;

		logMessage("AppSpot", "Instantiate");

		this.userAgent = new WebView(this.activity).getSettings()
				.getUserAgentString();
	}

	// Optional Delay
	public void start(long delay) {

		logMessage("AppSpot", "Start");
		// When ads are off, no request is made and the image is made invisible but keeps its
		// layout space.
		if (MyApplication.Ads) {
			timer = new Timer();

			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					// The TimerTask runs on the Timer's own thread; posting moves the AsyncTask
					// creation and execute call onto the Handler's thread.
					handler.post(new Runnable() {
						public void run() {

							// POST
							logMessage("AppSpot", "call_by=" + callby + "&"
									+ UserInfos.UserParams(activity).toString()
									+ "&own_apps="
									+ UserInfos.getOwnAppsInstalled(activity));

							downloadFileAsync = new DownloadFileAsync();
							downloadFileAsync
									.execute(
											URL_IMAGE,
											"call_by="
													+ callby
													+ "&"
													+ UserInfos.UserParams(
															activity)
															.toString()
													+ "&own_apps="
													+ UserInfos
															.getOwnAppsInstalled(activity));
						}
					});
				}
			};
			// Fires once after delay milliseconds; DELAY_NONE fires at once.
			timer.schedule(timerTask, delay);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
	}

	public void stop() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (downloadFileAsync != null) {
			// cancel(true) may interrupt the request, and a cancelled AsyncTask skips
			// onPostExecute, so finishDownload is not called for it.
			if (downloadFileAsync.getStatus() == AsyncTask.Status.RUNNING) {
				downloadFileAsync.cancel(true);
			}
		}
	}

	// Finish the image download
	private void finishDownload(Bitmap bitmap) {

		// A null bitmap, from a failed request or a body that is not an image, shows the all_clear
		// drawable and removes the click listener so taps do nothing.
		if (bitmap != null) {
			// set the density for when we blow it up
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(this);
		} else {
			imageView.setImageBitmap(BitmapFactory.decodeResource(
					activity.getResources(), R.drawable.all_clear));
			imageView.setOnClickListener(null);
		}
	}

	// Click occurred
	public void onClick(View v) {

		// perform HttpPost to fetch the redirect URL
		String payload = "";
		try {
			// Encoding turns '&' and '=' in the id into escapes, so the later split keeps it as
			// one value. If the charset is unsupported the payload stays empty, and "redirect_id="
			// is then dropped by that split.
			payload = URLEncoder.encode(this.redirectId, Charset
					.defaultCharset().name());
		} catch (UnsupportedEncodingException e) {
			// no encoding
		}
		new DownloadDirectURL().execute(URL_REDIRECT, "redirect_id=" + payload
				+ "&call_by=" + this.callby + "&pl=y&"
				+ UserInfos.UserParams(activity) + "&"
				+ System.currentTimeMillis());
	}

	// debug output, one line per message line
	private static void logMessage(String tag, String msg) {
		if (msg.indexOf("\n") > -1) {
			String[] lines = msg.split("\n");
			for (int i = 0; i < lines.length; i++) {
				System.out.println("[" + tag + "] " + lines[i]);
			}
		} else {
			System.out.println("[" + tag + "] " + msg);
		}
	}

	// HttpPost in order to fetch the redirect URL
	private class DownloadDirectURL extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			DefaultHttpClient httpClient = null;
			try {

				// connection settings
				HttpParams httpParams = new BasicHttpParams();
				// connection timeout in milliseconds
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				// socket timeout in milliseconds
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				// get client
				httpClient = new DefaultHttpClient(httpParams);
				// send the WebView user agent
				httpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, userAgent);

				HttpPost httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// Each '&' token must split into exactly two pieces on '=' to be sent.
				for (String param : params[1].split("&")) {
					String[] pair = param.split("=");
					if (pair.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(pair[0],
								pair[1]));
					}
				}

				// Append the names of apps which exists on the users device
				nameValuePairs.add(new BasicNameValuePair("own_apps",
						UserInfos.getOwnAppsInstalled(activity)));

				// own_apps is added after the split, so its value is sent even if it contains '&'
				// or '='.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				HttpResponse response = httpClient.execute(httpPost);
				InputStream inputStream = response.getEntity().getContent();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						inputStream);
				ByteArrayBuffer baf = new ByteArrayBuffer(20);

				int current = 0;
				while ((current = bufferedInputStream.read()) != -1) {
					baf.append((byte) current);
				}

				// cleanup input streams
				bufferedInputStream.close();
				inputStream.close();

				return new String(baf.toByteArray());

			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			} finally {
				// release the connection, also after a failed read
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			// null marks failure, which onPostExecute treats as nothing to open.
			return null;
		}

		@Override
		protected void onPostExecute(String data) {
			// The body is used as the URI as it stands; the activity starts only when
			// QualityAssurance.isIntentAvailable returns true.
			if (data != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				if (QualityAssurance.isIntentAvailable(activity, intent)) {
					activity.startActivity(intent);
				}
			}
		}
	}

	// Asynchronous HTTP FORM message : return BIT MAP
	private class DownloadFileAsync extends
			AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;

			DefaultHttpClient httpClient = null;
			try {

				// connection settings
				HttpParams httpParams = new BasicHttpParams();
				// connection timeout in milliseconds
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				// socket timeout in milliseconds
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				// get client
				httpClient = new DefaultHttpClient(httpParams);
				// send the WebView user agent
				httpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, userAgent);

				HttpPost httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				for (String param : params[1].split("&")) {
					String[] pair = param.split("=");
					if (pair.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(pair[0],
								pair[1]));
					}
				}

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				// perform HttpPost with an HttpContext to read the final
				// request URL afterwards
				HttpContext localContext = new BasicHttpContext();
				// Passing a context lets the client record the last request it actually sent,
				// which after redirects differs from httpPost.
				HttpResponse response = httpClient.execute(httpPost,
						localContext);

				// Capture the redirect URL
				HttpUriRequest currentReq = (HttpUriRequest) localContext
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost) localContext
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				String currentUrl;
				// A relative request URI is prefixed with the target host's scheme, name and port
				// to form a full URL.
				if (currentReq.getURI().isAbsolute()) {
					currentUrl = currentReq.getURI().toString();
				} else {
					currentUrl = currentHost.toURI() + currentReq.getURI();
				}
				
				if (currentUrl != null && !currentUrl.equals("")){
					redirectId = currentUrl;
					// Keeps the text after the last '/', so a URL ending "/ad/x7" gives "x7", and
					// one ending in '/' gives an empty id.
					if (redirectId.contains("/")) {
						redirectId = redirectId.substring(redirectId
								.lastIndexOf("/") + 1);
					}
				}

				// Populate the bitmap from the HttpEntity
				InputStream inputStream = response.getEntity().getContent();
				// decodeStream returns null when the body is not an image, which finishDownload
				// handles like a failure.
				bitmap = BitmapFactory.decodeStream(inputStream);

				// cleanup input streams
				inputStream.close();

				return bitmap;

			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			} finally {
				// release the connection, also after a failed read
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			// Reached after a caught exception; it returns null, or the bitmap if decoding
			// finished before the exception.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// finishDownload runs even while the activity is finishing; only the log line is
			// skipped.
			if (!activity.isFinishing()) {
				logMessage("AppSpot", "downloaded");
			}
			finishDownload(bitmap);
		}
	}
}
