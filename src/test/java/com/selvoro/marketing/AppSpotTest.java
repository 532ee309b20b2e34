/*
 * Tests AppSpot against StandInAdServer. While the server is up, the ImageView gets the served
 * image and a click listener, and a click opens the URL that redirect.pl returns. Once the server
 * is stopped, a new AppSpot leaves the view without a listener and shows the all_clear drawable.
 */
package com.selvoro.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSpotTest {
  @Test
  public void showsTheServedImageOpensTheServersUrlOnClickAndFallsBackToAllClear() throws Exception {
    String url = "market://details?id=com.selvoro.example";
    // The URL is what redirect.pl answers for an id that appspot.pl handed out.
    StandInAdServer server = StandInAdServer.start("", url);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ImageView image = new ImageView(activity);
    try {
      AppSpot appSpot = new AppSpot(activity, image, "test");
      // DELAY_NONE lets the request go out at once, so waitFor only has to let the server answer.
      appSpot.start(AppSpot.DELAY_NONE);
      AdTest.waitFor(image::hasOnClickListeners);
      // The drawable is the bitmap decoded from the PNG that the server serves from the stubs
      // folder.
      assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

      // Without a resolver for this VIEW intent, no activity would match the click.
      AdTest.resolvable(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      image.performClick();
      AdTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
      appSpot.stop();
    } finally {
      // The server is stopped even when an assertion fails, so port 443 is free for later tests.
      server.stop();
    }

    // With the server gone, the request fails and AppSpot falls back.
    new AppSpot(activity, image, "test").start(AppSpot.DELAY_NONE);
    AdTest.waitFor(() -> !image.hasOnClickListeners());
    assertFalse(image.hasOnClickListeners());
    assertEquals(R.drawable.all_clear,
        shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
  }
}
