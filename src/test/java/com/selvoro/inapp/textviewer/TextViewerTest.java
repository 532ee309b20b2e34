/*
 * Robolectric tests of the text viewer screens against the bundled assets. They cover the menu's
 * rows and language control, the row click that goes through VideoAd, the German chooser and both
 * VideoAd branches. For the detail screen they cover paging, wrap-around, the saved position and
 * the VideoAd opened on the tenth page. Helpers read views by id and fake swipes with raw touch
 * events.
 */
package com.selvoro.inapp.textviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.selvoro.marketing.VideoAd;
import com.selvoro.widget.battery.stickmanbatterywidget.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
  /**
   * The openings of the four English battery texts in file order; assertShows matches a prefix by
   * index.
   */
  private static final String[] BATTERY = {"My phone battery", "Why did the battery", "A battery walks", "My battery widget"};

  @Before
  public void deviceLanguage() {
    // The chosen language is static, so without this reset one test's choice would carry into the
    // next Language built.
    Language.setLanguage(null);
  }

  @Test
  public void menuListsRowsAndRowClickStartsVideoAdWithExtras() {
    Activity menu = Robolectric.buildActivity(TextViewerMenuActivity.class).setup().get();
    // The title comes from title.txt and the rows from the English index.txt, in file order.
    assertEquals("Stickman Jokes", text(menu, R.id.TextViewTextViewerMenuMainTitle));
    assertEquals(Arrays.asList("Battery Life", "Stickman Days"), rows(menu));
    assertEquals(View.VISIBLE, menu.findViewById(R.id.TextViewTextViewerMenuLanguages).getVisibility());

    ((ViewGroup) menu.findViewById(R.id.LinearLayoutTextViewerMenuContainer)).getChildAt(1).performClick();
    // Child 1 is the second row, Stickman Days, whose value stickman arrives as ExtraSubCategory;
    // this call also removes the intent from the queue.
    Intent intent = shadowOf(menu).getNextStartedActivity();
    assertEquals(VideoAd.class.getName(), intent.getComponent().getClassName());
    // The menu sends VideoAd, not the detail screen, and names the detail screen as the target
    // that VideoAd forwards to.
    assertEquals(TextViewerDetailActivity.class.getName(), intent.getStringExtra("ExtraActivityTarget"));
    assertEquals("en", intent.getStringExtra("ExtraLanguage"));
    assertEquals("jokes", intent.getStringExtra("ExtraCategory"));
    assertEquals("stickman", intent.getStringExtra("ExtraSubCategory"));
    assertEquals("Stickman Days", intent.getStringExtra("ExtraCategoryTitle"));
  }

  @Test
  public void choosingGermanListsTheGermanRows() {
    Activity menu = Robolectric.buildActivity(TextViewerMenuActivity.class).setup().get();
    // The language control opens an AlertDialog whose items are the names of the languages, so
    // Deutsch is looked up by name rather than by position.
    menu.findViewById(R.id.TextViewTextViewerMenuLanguages).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog chooser = shadowOf(dialog);
    chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("Deutsch"));
    // Picking a language reloads the rows from that language's index.txt.
    assertEquals(Arrays.asList("Akkuleben", "Strichmännchen-Tage"), rows(menu));
  }

  @Test
  public void videoAdHandsItsExtrasOnToTheTargetOrFinishesBackToItsCaller() {
    Intent gate = new Intent().putExtra("ExtraActivityTarget", TextViewerDetailActivity.class.getName())
        .putExtra("ExtraSubCategory", "battery");
    Activity videoAd = Robolectric.buildActivity(VideoAd.class, gate).setup().get();
    Intent next = shadowOf(videoAd).getNextStartedActivity();
    assertEquals(TextViewerDetailActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("battery", next.getStringExtra("ExtraSubCategory"));
    assertTrue(videoAd.isFinishing());

    // Without a target VideoAd starts nothing, answers RESULT_OK and finishes.
    Activity forResult = Robolectric.buildActivity(VideoAd.class).setup().get();
    assertNull(shadowOf(forResult).getNextStartedActivity());
    assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
    assertTrue(forResult.isFinishing());
  }

  @Test
  public void detailTurnsPagesWrapsKeepsItsPositionAndOpensVideoAdEveryTenthPage() {
    // The same extras the menu sends, naming the four-text battery file.
    Intent intent = new Intent().putExtra("ExtraCategory", "jokes").putExtra("ExtraSubCategory", "battery")
        .putExtra("ExtraLanguage", "en").putExtra("ExtraCategoryTitle", "Battery Life");
    ActivityController<TextViewerDetailActivity> controller =
        Robolectric.buildActivity(TextViewerDetailActivity.class, intent).setup();
    Activity detail = controller.get();
    assertEquals("Battery Life", text(detail, R.id.TextViewTextViewerDetailMainTitle));
    // With nothing saved, position starts at -1 and the first getNext shows text 0.
    assertShows(detail, 0);
    // Prev from 0 wraps to the last text, 3.
    click(detail, R.id.ImageViewTextViewerDetailNavPrev);
    assertShows(detail, 3);
    click(detail, R.id.ImageViewTextViewerDetailNavNext);
    assertShows(detail, 0);
    // A leftward swipe, from x 300 to 100, turns to the next text; the rightward one below turns
    // back.
    swipe(detail, 300, 100);
    assertShows(detail, 1);
    swipe(detail, 100, 300);
    assertShows(detail, 0);
    // Leaves text 3 shown; teardown must save it, since the rebuilt screen opens on 3 (saved 3,
    // position 2, then getNext).
    click(detail, R.id.ImageViewTextViewerDetailNavPrev);
    controller.pause().stop().destroy();

    controller = Robolectric.buildActivity(TextViewerDetailActivity.class, intent).setup();
    detail = controller.get();
    assertShows(detail, 3);
    // The restored text counts as the first shown, so these eight clicks reach the ninth page with
    // nothing started yet.
    for (int shown = 1; shown < 9; shown++) {
      click(detail, R.id.ImageViewTextViewerDetailNavNext);
    }
    assertNull(shadowOf(detail).getNextStartedActivity());
    // The ninth click shows the tenth page and starts VideoAd for a result with no target, so
    // VideoAd only answers and finishes.
    click(detail, R.id.ImageViewTextViewerDetailNavNext);
    Intent videoAd = shadowOf(detail).getNextStartedActivityForResult().intent;
    assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
    assertNull(videoAd.getStringExtra("ExtraActivityTarget"));

    click(detail, R.id.ImageViewTextViewerDetailNavMenu);
    assertTrue(detail.isFinishing());
    controller.pause().stop().destroy();
  }

  private static void assertShows(Activity detail, int index) {
    assertTrue(text(detail, R.id.TextViewTextViewerDetailContent).startsWith(BATTERY[index]));
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  /**
   * DOWN at fromX and UP at toX ten milliseconds later on the same row, so only the direction
   * differs between swipes.
   */
  private static void swipe(Activity detail, float fromX, float toX) {
    View text = detail.findViewById(R.id.TextViewTextViewerDetailContent);
    text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
    text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10, 0));
  }

  /**
   * Every child of the menu container is read as a TextView; any other kind of child would throw
   * ClassCastException.
   */
  private static List<String> rows(Activity menu) {
    ViewGroup container = menu.findViewById(R.id.LinearLayoutTextViewerMenuContainer);
    String[] rows = new String[container.getChildCount()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = ((TextView) container.getChildAt(i)).getText().toString();
    }
    return Arrays.asList(rows);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
