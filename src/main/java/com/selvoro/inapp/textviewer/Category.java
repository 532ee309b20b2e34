/*
 * Reads one text category from the app's assets: its title, and for a chosen language the
 * sub-categories as two parallel arrays of titles and values. The constructor only fixes the
 * category name. getTitle reads title.txt anew on each call. readCategory fills the arrays that
 * getCategoryTitle and getCategoryValue return, and they stay empty until it runs. readAsset is
 * the loader that Data shares.
 */
package com.selvoro.inapp.textviewer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A category of texts in assets/textviewer/{category}: title.txt, and per language an index.txt with one
 * "value|title" line per sub-category.
 */
public class Category {
  static final String ASSETS = "textviewer";

  private Context context;
  private String category;
  private String[] categoryTitle = new String[0];
  private String[] categoryValue = new String[0];

  public Category(Context context, String category) {
    this.context = context;
    if (category == null) {
      // started without a name, as by the launcher: the one shipped category, the first path segment of
      // the listing, since some asset managers list the whole tree below a folder
      try {
        // If the root folder lists nothing, index 0 throws ArrayIndexOutOfBoundsException; an
        // entry such as jokes/title.txt yields jokes.
        category = context.getAssets().list(ASSETS)[0].split("/")[0];
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    this.category = category;
  }

  public String getCategory() {
    return category;
  }

  public String getTitle() {
    return readAsset(context, ASSETS + "/" + category + "/title.txt").trim();
  }

  public void readCategory(String language) {
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> values = new ArrayList<String>();
    // A line like stickman|Stickman Days gives value stickman and title Stickman Days; lines with
    // no bar, or that start with one, are skipped, so blank lines add no row.
    for (String line : readAsset(context, ASSETS + "/" + category + "/" + language + "/index.txt").split("\n")) {
      int separator = line.indexOf('|');
      if (separator > 0) {
        values.add(line.substring(0, separator).trim());
        titles.add(line.substring(separator + 1).trim());
      }
    }
    // Titles and values are added in the same step, so index i matches in both; a later call
    // replaces both arrays.
    categoryTitle = titles.toArray(new String[titles.size()]);
    categoryValue = values.toArray(new String[values.size()]);
  }

  public String[] getCategoryTitle() {
    return categoryTitle;
  }

  public String getCategoryValue(int i) {
    return categoryValue[i];
  }

  static String readAsset(Context context, String path) {
    try {
      InputStream inputStream = context.getAssets().open(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      inputStream.close();
      // Every carriage return is dropped, so files with CRLF endings split on a bare newline like
      // the rest.
      return out.toString("UTF-8").replace("\r", "");
    } catch (IOException e) {
      throw new IllegalStateException("missing asset " + path, e);
    }
  }
}
