/*
 * Sends a set of client parameters by POST to a settable server URL on a background thread and
 * passes the raw response body, as a string, to one listener. connect builds an ampersand-joined
 * parameter string, a new DownloadFileAsync splits it into form fields and posts them, and
 * onPostExecute hands the body to setData. The server URL and the listener must both be set before
 * connect is called.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class AdServer {

	private static final boolean TEST = false; // TEST or LIVE

	// protocol version sent to the server
	private static final int VERSION = 10;

	public final static String EXTRA_TYPE = "ExtraType";

	/**
	 * Receives the response body on the main thread once the request ends, or an empty string when
	 * it failed.
	 */
	public interface OnAdServerListener {
		abstract void onAdServerInstruction(String instruction);
	}

	OnAdServerListener onAdServerListener;
	String url;

	Activity activity;
	Context context;

	private static Intent intent;
	/**
	 * Static, so each new AdServer overwrites it for every instance; the background task reads it
	 * without touching a WebView.
	 */
	private static String userAgent;

	private static ArrayList<String> providerPool = new ArrayList<String>();
	private DownloadFileAsync downloadFileAsync;

	AdServer(Activity activity) {
		// Setup class variables
		this.activity = activity;
		this.context = activity.getApplicationContext();

		// Get the webview agent string for use within download
		// an AsynTask can't access the webview object
		userAgent = new WebView(context).getSettings().getUserAgentString();
	}

	// debug output, one line per message line
	private static void logMessage(String tag, String msg) {
		// A message such as "a\nb" under tag T prints as two lines, "[T] a" and "[T] b".
		if (msg.indexOf("\n") > -1) {
			String[] lines = msg.split("\n");
			for (int i = 0; i < lines.length; i++) {
				System.out.println("[" + tag + "] " + lines[i]);
			}
		} else {
			System.out.println("[" + tag + "] " + msg);
		}
	}

	public String getServerUrl() {
		return this.url;
	}

	public void setServerUrl(String url) {
		this.url = url;
	}

	/**
	 * Each call creates a new task, because an AsyncTask instance can only be executed once.
	 */
	public void connect() {
		// clear the pool in case this AdServer object is being used again
		providerPool.clear();

		// a server pointer variable can be passed in via the intent
		String nextServer = "";
		if (intent != null) {
			if (intent.getStringExtra(EXTRA_TYPE) != null) {
				nextServer = intent.getStringExtra(EXTRA_TYPE);
			}
		}

		// params being passed to the server
		downloadFileAsync = new DownloadFileAsync();

		// setup client's critical data
		String params = "version=" + VERSION;
		// Fields must be joined with '&' and written as name=value, because doInBackground splits
		// on exactly these characters.
		params += "&";
		params += UserInfos.UserParams(activity).toString();
		params += "&";

		// control
		params += "show_type=" + nextServer;

		// name of the calling activity
		params += "&activity=" + activity.getClass().getName();

		// safeguard against caching
		params += "&" + System.currentTimeMillis();

		// download
		downloadFileAsync.execute(params);
	}

	/**
	 * Called from onPostExecute with no null check, so setAdServerListener must have been called
	 * before the response arrives.
	 */
	private void setData(String data) {
		onAdServerListener.onAdServerInstruction(data);

	}

	public void setAdServerListener(OnAdServerListener onAdServerListener) {
		this.onAdServerListener = onAdServerListener;
	}

	// Asynchronous File Download
	private final class DownloadFileAsync extends
			AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Declared outside the try so the finally block can shut down its connection manager
			// on every path.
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

				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// Only tokens that split into exactly two pieces become form fields: "version=10"
				// is sent, "show_type=" splits to one piece because Java drops the trailing empty
				// string, and a bare token with no '=', such as the timestamp, is skipped.
				for (String param : params[0].split("&")) {
					String[] pair = param.split("=");
					if (pair.length == 2) {
						nameValuePairs.add(new BasicNameValuePair(pair[0],
								pair[1]));
					}
				}

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				HttpResponse response = httpClient.execute(httpPost);
				InputStream inputStream = response.getEntity().getContent();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						inputStream);
				ByteArrayBuffer baf = new ByteArrayBuffer(20);

				int current = 0;
				// Reads one byte at a time through the buffered stream into a buffer that starts
				// at 20 bytes and grows as needed.
				while ((current = bufferedInputStream.read()) != -1) {
					baf.append((byte) current);
				}

				// cleanup input streams
				bufferedInputStream.close();
				inputStream.close();

				return new String(baf.toByteArray());

			} catch (UnsupportedEncodingException e) {
				System.out.println("[AdServer]" + e.getMessage());
			} catch (ClientProtocolException e) {
				System.out.println("[AdServer]" + e.getMessage());
			} catch (IllegalStateException e) {
				System.out.println("[AdServer]" + e.getMessage());
			} catch (IOException e) {
				System.out.println("[AdServer]" + e.getMessage());
			} finally {
				// release the connection, also after a failed read
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			// Reached only after a caught exception, so the listener gets an empty string rather
			// than null on failure.
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			setData(data);
		}
	}
}
