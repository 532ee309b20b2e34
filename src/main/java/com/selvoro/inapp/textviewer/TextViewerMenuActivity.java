/*
 * Lists the subcategories of the category named in the launch intent, one tappable row each, in
 * the currently chosen language. A language dialog is offered only when at least two languages
 * exist. Choosing a language changes the shared static language held by Language and rebuilds the
 * rows through setCategory. Tapping a row starts VideoAd with the target activity name plus the
 * language, category, subcategory and title extras that TextViewerDetailActivity reads on
 * creation.
 */
package com.selvoro.inapp.textviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.marketing.VideoAd;
import com.selvoro.widget.battery.stickmanbatterywidget.R;

import java.util.ArrayList;

public class TextViewerMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
  // passed variables
  public static final String EXTRA_CATEGORY = "ExtraCategory";
  // activity objects
  private Category category;
  private Language language;
  // views
  private LinearLayout linearLayoutContainer;
  private AlertDialog.Builder alertDialogLanguages;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.textviewer_menu);

    linearLayoutContainer = (LinearLayout) findViewById(R.id.LinearLayoutTextViewerMenuContainer);
    category = new Category(this, getIntent().getStringExtra(EXTRA_CATEGORY));

    ((TextView) findViewById(R.id.TextViewTextViewerMenuMainTitle)).setText(category.getTitle());
    language = new Language(this, category.getCategory());
    final TextView textViewLanguages = (TextView) findViewById(R.id.TextViewTextViewerMenuLanguages);
    textViewLanguages.setOnClickListener(this);
    alertDialogLanguages = new AlertDialog.Builder(this);
    alertDialogLanguages.setTitle(R.string.inapp_textviewer_languages);
    // Readable names are added in the same order as getAvailableLanguages. That way the dialog's
    // index `which` maps straight back to the language code in the click handler.
    final ArrayList<String> items = new ArrayList<String>();
    for (String item : language.getAvailableLanguages()) {
      items.add(language.getLanguagesReadable(item));
    }
    alertDialogLanguages.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Language.setLanguage(language.getAvailableLanguages()[which]);
        // Rebuilds the rows so their titles appear in the newly chosen language.
        setCategory();
      }
    });
    // The builder is kept in a field; each show() in onClick builds and shows a dialog from it.
    alertDialogLanguages.create();

    // With zero or one language there is nothing to choose. INVISIBLE rather than GONE keeps the
    // button's space in the layout.
    if (items.size() < 2) {
      textViewLanguages.setVisibility(View.INVISIBLE);
    }
    setCategory();

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void setCategory() {
    // Clearing first means a language change replaces the rows instead of appending a second set.
    linearLayoutContainer.removeAllViews();
    category.readCategory(Language.getLanguage());
    for (int i = 0; i < category.getCategoryTitle().length; i++) {
      TextView textView = new TextView(this);
      textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      textView.setOnClickListener(this);
      textView.setBackgroundResource(R.drawable.textviewer_bg_bar_blue_transp);
      // The row index is stored as the tag. onClick turns it back into an index into the title and
      // value arrays, which readCategory filled in the same order.
      textView.setTag(i);
      // The style is applied before the explicit colour and shadow, because setting the appearance
      // would replace a colour set earlier.
      textView.setTextAppearance(this, android.R.style.TextAppearance_Large);
      textView.setGravity(Gravity.CENTER);
      textView.setText(category.getCategoryTitle()[i]);
      textView.setTextColor(Color.BLACK);
      textView.setShadowLayer(1, 2, 2, Color.parseColor("#aba6a6"));
      linearLayoutContainer.addView(textView);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.TextViewTextViewerMenuLanguages) {
      alertDialogLanguages.show();
    } else {
      // Rows start VideoAd rather than the reader directly; the reader's class name travels in
      // ExtraActivityTarget. The other extras use the keys TextViewerDetailActivity reads.
      Intent intent = new Intent(this, VideoAd.class);
      intent.putExtra("ExtraActivityTarget", TextViewerDetailActivity.class.getName());
      intent.putExtra("ExtraLanguage", Language.getLanguage());
      intent.putExtra(TextViewerMenuActivity.EXTRA_CATEGORY, category.getCategory());
      intent.putExtra("ExtraSubCategory", category.getCategoryValue(Integer.valueOf(v.getTag()
          .toString())));
      intent.putExtra("ExtraCategoryTitle", category
          .getCategoryTitle()[Integer.valueOf(v.getTag().toString())]);
      startActivity(intent);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
        // Reads the touched view's tag as a language code, unlike row tags, which hold indexes.
        // The event is consumed whether or not it is a release.
        Language.setLanguage(v.getTag().toString());
        setCategory();
        break;
    }
    return true;
  }
}
