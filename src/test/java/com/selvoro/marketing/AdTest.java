/*
 * Robolectric tests of the detail screen's banner area against StandInAdServer, whose ad_top.pl
 * reply names the networks the screen tries. AdLayout and AdView here have static fill switches
 * and load counters. They are reset to no fill before each test and polled with waitFor, since the
 * server answers on its own thread. Each test starts its own server and screen, and @After tears
 * both down and switches ads back on.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.selvoro.inapp.textviewer.TextViewerDetailActivity;
import com.selvoro.settings.MyApplication;
import com.selvoro.widget.battery.stickmanbatterywidget.R;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The banner of the detail screen, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
  /**
   * The reply line names the networks to try in order, as comma-separated class names.
   */
  private static final String AMAZON_THEN_ADMOB = "com.selvoro.marketing.Amazon,com.selvoro.marketing.AdMob";

  private StandInAdServer server;
  private ActivityController<TextViewerDetailActivity> controller;

  @Before
  public void noFill() {
    // The counters are static, so they must be zeroed or earlier tests' loads would count.
    AdLayout.fill = false;
    AdLayout.loads = 0;
    AdView.fill = false;
    AdView.loads = 0;
  }

  @After
  public void stopServerAndBanner() {
    MyApplication.Ads = true;
    // Every test must have called detail(), or controller is still null here.
    controller.pause().stop().destroy();
    if (server != null) {
      server.stop();
    }
  }

  @Test
  public void noFillFallsThroughTheNetworksInOrderAndKeepsTheDefaultBanner() throws Exception {
    Activity detail = detail(AMAZON_THEN_ADMOB);
    // Amazon is tried first and does not fill, so AdMob gets the one AdView load.
    waitFor(() -> AdView.loads == 1);
    assertEquals(1, AdLayout.loads);
    // The server keeps the form of the last ad_top.pl request, whose activity field names the
    // screen that asked.
    assertEquals(TextViewerDetailActivity.class.getName(),
        server.received("/android/ad/talking/ad_top.pl").get("activity"));
    // With no network filling, the default banner stays shown.
    assertEquals(View.VISIBLE, defaultBanner(detail).getVisibility());
  }

  @Test
  public void aNetworkThatFillsHidesTheDefaultBanner() throws Exception {
    AdLayout.fill = true;
    Activity detail = detail(AMAZON_THEN_ADMOB);
    // A filling Amazon hides the default banner as INVISIBLE, not GONE, and AdMob is never loaded.
    waitFor(() -> defaultBanner(detail).getVisibility() == View.INVISIBLE);
    assertEquals(View.INVISIBLE, defaultBanner(detail).getVisibility());
    assertEquals(0, AdView.loads);
  }

  @Test
  public void aReplyWithoutOwnNetworksFallsBackToAdMob() throws Exception {
    // A reply naming no network class makes the screen try AdMob alone.
    detail("no ad");
    waitFor(() -> AdView.loads == 1);
    assertEquals(1, AdView.loads);
    assertEquals(0, AdLayout.loads);
  }

  @Test
  public void aReplyWithHtmlStartsAdshandyWithIt() throws Exception {
    // A first line naming Amazon, then HTML: the HTML goes into the WebView at index 1 of the ad
    // views, and Amazon is never loaded.
    Activity detail = detail("com.selvoro.marketing.Amazon\n<html><body>house ad</body></html>");
    WebView webView = (WebView) adViews(detail).getChildAt(1);
    waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
    assertEquals("<html><body>house ad</body></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    assertEquals(0, AdLayout.loads);
  }

  @Test
  public void withAdsOffResumeHidesTheBannerArea() throws Exception {
    // Set before the screen is built, so its first resume already sees ads off.
    MyApplication.Ads = false;
    Activity detail = detail(AMAZON_THEN_ADMOB);
    assertEquals(View.GONE, detail.findViewById(R.id.LinearLayoutTextViewerDetailAd).getVisibility());
  }

  @Test
  public void aClickOnTheDefaultBannerOpensTheStorePageOfTheShippedPackage() throws Exception {
    Activity detail = detail(AMAZON_THEN_ADMOB);
    // Registers a fake store activity for exactly this intent; without it no activity matches the
    // link the banner opens.
    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "market://details?id=com.selvoro.widget.battery.stickmanbatterywidget&referrer=utm_source%3DDefaultBanner"));
    resolvable(detail, store);
    defaultBanner(detail).performClick();
    assertEquals(store.getData(), shadowOf(detail).getNextStartedActivity().getData());
  }

  private Activity detail(String reply) throws Exception {
    // Each call starts a fresh server on port 443; the second argument is what redirect.pl answers
    // for clicks.
    server = StandInAdServer.start(reply, "market://search?q=pub:Selvoro");
    Intent intent = new Intent().putExtra("ExtraCategory", "jokes").putExtra("ExtraSubCategory", "battery")
        .putExtra("ExtraLanguage", "en").putExtra("ExtraCategoryTitle", "Battery Life");
    controller = Robolectric.buildActivity(TextViewerDetailActivity.class, intent).setup();
    return controller.get();
  }

  // the default banner's FrameLayout holds the banner image, then the networks' views
  private static View defaultBanner(Activity detail) {
    // Ad layout, then its child 0, a FrameLayout, then that layout's child 0, the banner image.
    return ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.LinearLayoutTextViewerDetailAd)).getChildAt(0))
        .getChildAt(0);
  }

  private static ViewGroup adViews(Activity detail) {
    // The sibling after the banner image in the same FrameLayout, which holds the networks' views.
    return (ViewGroup) ((ViewGroup) defaultBanner(detail).getParent()).getChildAt(1);
  }

  static void resolvable(Activity activity, Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.vending";
    info.activityInfo.name = "Store";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /** Lets timers, tasks and the server answer, running what they post to the main thread, until done. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 100 rounds of 50 ms, about five seconds; a timeout returns silently, and the
    // caller's assertion then fails.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A last pause and idle also run work posted just after the condition turned true.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
