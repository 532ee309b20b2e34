/*
 * Walks the app's own navigation rather than building each screen directly: every screen is built
 * from the intent that the previous screen started. deliver creates whatever activity an intent's
 * component names. The server gets the same Amazon-then-AdMob reply as AdTest, so the banner takes
 * the same path, and a fixed idle loop gives it time to ask.
 */
package com.selvoro.widget.battery.stickmanbatterywidget;

import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric. It starts the stand-in ad server, launches the app as the
 * launcher does, clicks the menu's first row and delivers the intents that follow. It prints what the screens
 * show and asserts nothing; the README's start command runs it, the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // The first argument names the networks to try in order; the second is what clicks are
    // answered with.
    StandInAdServer server = StandInAdServer.start(
        "com.selvoro.marketing.Amazon,com.selvoro.marketing.AdMob", "market://search?q=pub:Selvoro");
    try {
      // The package's launch intent from the manifest, as a launcher would send it, carries no
      // category extra, so Category falls back to the first asset folder.
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(BuildConfig.class.getPackage().getName());
      Activity menu = deliver(launch);
      System.out.println("MENU title: " + text(menu, R.id.TextViewTextViewerMenuMainTitle));
      ViewGroup rows = menu.findViewById(R.id.LinearLayoutTextViewerMenuContainer);
      for (int i = 0; i < rows.getChildCount(); i++) {
        System.out.println("MENU row " + i + ": " + ((TextView) rows.getChildAt(i)).getText());
      }
      System.out.println("MENU languages control visible: "
          + (menu.findViewById(R.id.TextViewTextViewerMenuLanguages).getVisibility() == View.VISIBLE));

      // The first row's intent goes to VideoAd, which then forwards it to the detail screen.
      rows.getChildAt(0).performClick();
      Activity videoAd = deliver(shadowOf(menu).getNextStartedActivity());
      // Built from the intent VideoAd started, carrying the extras it handed on.
      Activity detail = deliver(shadowOf(videoAd).getNextStartedActivity());
      System.out.println("DETAIL title: " + text(detail, R.id.TextViewTextViewerDetailMainTitle));
      System.out.println("DETAIL first text: " + text(detail, R.id.TextViewTextViewerDetailContent));

      // let the banner ask the ad server and try the networks it names
      for (int i = 0; i < 30; i++) {
        // Thirty rounds of 100 ms, about three seconds, run every time, unlike AdTest.waitFor,
        // which stops early.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
      }
      ViewGroup banner = detail.findViewById(R.id.LinearLayoutTextViewerDetailAd);
      // The same path as AdTest.defaultBanner: the ad layout's FrameLayout, then the banner image.
      View defaultBanner = ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
      // received gives null if ad_top.pl was never asked, and null is then printed.
      System.out.println("DETAIL banner area visible: " + (banner.getVisibility() == View.VISIBLE)
          + ", default banner visible: " + (defaultBanner.getVisibility() == View.VISIBLE)
          + ", ad server asked with: " + server.received("/android/ad/talking/ad_top.pl"));
    } finally {
      server.stop();
    }
  }

  private static Activity deliver(Intent intent) throws ClassNotFoundException {
    // An intent with no component throws NullPointerException, and a class that is not an Activity
    // throws ClassCastException.
    Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(target, intent).setup().get();
  }

  private static CharSequence text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText();
  }
}
