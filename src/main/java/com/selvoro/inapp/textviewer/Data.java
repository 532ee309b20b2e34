/*
 * Loads one sub-category's text file, splits it into texts at blank lines, and pages through them
 * in a ring, keyed in SharedPreferences by category, sub-category and language. The position
 * survives only through saveCurrentPosition; a later Data for the same key then resumes on the
 * saved text.
 */
package com.selvoro.inapp.textviewer;

import android.content.Context;
import android.content.SharedPreferences;

/** The texts of one sub-category, separated by blank lines, and the position of the one shown. */
public class Data {
  private static final String PREFERENCES = "textviewer";

  private SharedPreferences preferences;
  private String key;
  private String[] texts;
  private int position;

  public Data(Context context, String category, String subCategory, String language) {
    // Trimming first keeps leading or trailing blank lines from making empty texts; a line of only
    // spaces also separates texts.
    texts = Category.readAsset(context, Category.ASSETS + "/" + category + "/" + language + "/" + subCategory
        + ".txt").trim().split("\n\\s*\n");
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    key = category + "/" + subCategory + "/" + language;
    // the screen shows its first text by getNext()
    position = preferences.getInt(key, 0) - 1;
  }

  public String getNext() {
    // With four texts, a saved 3 makes position 2, so the first getNext shows text 3; from 3, next
    // wraps to 0.
    position = (position + 1) % texts.length;
    return texts[position].trim();
  }

  public String getPrev() {
    // Adding the length keeps the value non-negative: from 0 with four texts, (0 - 1 + 4) % 4
    // gives 3.
    position = (position - 1 + texts.length) % texts.length;
    return texts[position].trim();
  }

  public void saveCurrentPosition() {
    preferences.edit().putInt(key, position).apply();
  }
}
