/*
 * Only routes and never stays on screen, as onCreate decides at once and both branches finish.
 * With a target, all of the incoming extras go onto an explicit intent; without one, RESULT_OK
 * goes back to a caller that started it for a result.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The gate before a screen: hands all its extras on to the activity named by ExtraActivityTarget, or, with no
 * target, finishes back to its caller.
 */
public class VideoAd extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String target = getIntent().getStringExtra("ExtraActivityTarget");
    if (target != null) {
      Intent intent = new Intent();
      // The target is a class name resolved inside this app's own package.
      intent.setClassName(this, target);
      intent.putExtras(getIntent());
      startActivity(intent);
    } else {
      setResult(RESULT_OK);
    }
    finish();
  }
}
