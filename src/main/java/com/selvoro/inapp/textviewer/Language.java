/*
 * Finds the language folders of a category and keeps one chosen language in a static field shared
 * by every instance and screen. Each constructor checks that choice against this category's
 * folders. An unset or absent choice is replaced by the device language if a folder has it, else
 * by the first folder. setLanguage sets the choice without any check.
 */
package com.selvoro.inapp.textviewer;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/** The languages of a category: the folders beside its title.txt, one per language code. */
public class Language {
  private static String language;

  private String[] availableLanguages;

  public Language(Context context, String category) {
    ArrayList<String> languages = new ArrayList<String>();
    try {
      for (String entry : context.getAssets().list(Category.ASSETS + "/" + category)) {
        // Only the first path segment counts, names with a dot such as title.txt are files, and
        // repeats are dropped.
        String name = entry.split("/")[0];
        if (!name.contains(".") && !languages.contains(name)) {
          languages.add(name);
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    availableLanguages = languages.toArray(new String[languages.size()]);
    if (language == null || !languages.contains(language)) {
      String device = Locale.getDefault().getLanguage();
      // With folders en and de and a device in de, de is chosen; with no folders, index 0 throws.
      language = languages.contains(device) ? device : availableLanguages[0];
    }
  }

  public String[] getAvailableLanguages() {
    return availableLanguages;
  }

  public String getLanguagesReadable(String code) {
    // The language is named in itself and capitalised by its own rules, as de gives Deutsch; an
    // empty code gives an empty name, and substring then throws.
    Locale locale = new Locale(code);
    String name = locale.getDisplayLanguage(locale);
    return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
  }

  public static String getLanguage() {
    return language;
  }

  public static void setLanguage(String code) {
    language = code;
  }
}
