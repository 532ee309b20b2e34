/*
 * Shows one text entry at a time from a Data source chosen by the category, subcategory and
 * language extras. The user moves backward or forward through the entries with a swipe or with the
 * prev and next buttons. Every step goes through nextContent or prevContent, which replace the
 * text, scroll back to the top and count toward a full-screen VideoAd. The Ad banner follows the
 * activity lifecycle, and the reading position is saved on stop.
 */
package com.selvoro.inapp.textviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;
import com.selvoro.widget.battery.stickmanbatterywidget.R;

public class TextViewerDetailActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
  // activity objects
  private Data data;
  // views
  private ScrollView scrollView;
  private TextView textView;
  // touch events
  private float touchX;
  // advertisement
  private Ad ad;
  /**
   * Number of page changes between video ads; the counter resets to zero when it reaches this
   * value.
   */
  private final int adLimit = 10;
  private int adCounter = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.textviewer_detail);

    findViewById(R.id.ImageViewTextViewerDetailNavPrev).setOnClickListener(this);
    findViewById(R.id.ImageViewTextViewerDetailNavMenu).setOnClickListener(this);
    findViewById(R.id.ImageViewTextViewerDetailNavNext).setOnClickListener(this);

    // retrieve values from calling activity
    ((TextView) findViewById(R.id.TextViewTextViewerDetailMainTitle)).setText(getIntent().getStringExtra(
        "ExtraCategoryTitle"));

    scrollView = (ScrollView) findViewById(R.id.ScrollViewTextViewerDetailContent);
    ViewTreeObserver vto = scrollView.getViewTreeObserver();
    // Runs once, after the first layout pass, when the scroll view has a real height; the listener
    // removes itself first so later layout passes do not reset the height again.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressLint("NewApi")
      @Override
      public void onGlobalLayout() {
        // The removal method was renamed from API 16 on; both branches do the same job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        // Making the text at least as tall as the visible scroll area lets a swipe anywhere in
        // that area reach the text view's touch listener, even when the entry is short.
        textView.setMinHeight(scrollView.getHeight());
      }
    });
    // Assigned here, before the first layout pass, which is when the listener above reads it.
    textView = (TextView) findViewById(R.id.TextViewTextViewerDetailContent);
    textView.setOnTouchListener(this);

    data = new Data(this, getIntent().getStringExtra(TextViewerMenuActivity.EXTRA_CATEGORY), getIntent()
        .getStringExtra("ExtraSubCategory"), getIntent().getStringExtra(
        "ExtraLanguage"));
    // Loads the first entry, which already counts as one step, so the first video ad comes after
    // nine more page changes.
    nextContent();

    // advertisement
    ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutTextViewerDetailAd));

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ad.start(Ad.DELAY_DEFAULT);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ad.resume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    ad.pause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The position is stored before the ad stops, so leaving the screen keeps the reader's place.
    data.saveCurrentPosition();
    ad.stop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ad.destroy(false);
  }

  private void nextContent() {
    textView.setText(data.getNext());
    // Each new entry starts at the top rather than at the previous entry's scroll offset.
    scrollView.scrollTo(0, 0);
    increaseAd();
  }

  private void prevContent() {
    textView.setText(data.getPrev());
    scrollView.scrollTo(0, 0);
    increaseAd();
  }

  private void increaseAd() {
    adCounter++;
    // With adLimit 10 and the first entry counted in onCreate, the counter goes 1, 2 … 10; at 10
    // it resets to 0 and the video ad starts.
    if (adCounter >= adLimit) {
      adCounter = 0;
      startActivityForResult(new Intent(this, VideoAd.class), 0);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        touchX = event.getRawX();
        break;
      case MotionEvent.ACTION_UP:
        // Compares the raw screen x at release with the x at press. For example, down at 100 and
        // up at 180 gives +80, a right swipe, which shows the previous entry. A leftward move, or
        // a tap with no movement (0), advances.
        if ((event.getRawX() - touchX) > 0) {
          prevContent();
        } else {
          nextContent();
        }
        break;
    }
    // Returning true claims the gesture from ACTION_DOWN onward, so the matching ACTION_UP is
    // delivered here as well.
    return true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ImageViewTextViewerDetailNavPrev: {
        prevContent();
        break;
      }
      case R.id.ImageViewTextViewerDetailNavMenu: {
        // Closes the reader; the position is still saved, because onStop runs on the way out.
        finish();
        break;
      }
      case R.id.ImageViewTextViewerDetailNavNext: {
        nextContent();
        break;
      }
    }
  }
}
