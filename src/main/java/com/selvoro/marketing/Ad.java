/*
 * Runs a rotating banner slot inside a given layout. A locally stored default image fills the slot
 * while one of three network wrappers, AdsHandy, AdMob or Amazon, tries to load into a
 * LinearLayout laid over it. Every 30 seconds start asks an ad server which networks to try, and
 * the reply may include HTML for AdsHandy. uponInstructions then starts the networks one at a
 * time: each network's listener either marks success and hides the default image or moves on to
 * the next network. Timer callbacks post their work to handler, so views are changed on the thread
 * that created the Ad, and the owning activity drives start, resume, pause, stop and destroy from
 * its lifecycle.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvoro.settings.MyApplication;
import com.selvoro.util.Device;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.Store;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class Ad {
  /**
   * Used both as the initial delay for start and as the per-network delay in uponInstructions, so
   * both begin at once.
   */
  public static final long DELAY_DEFAULT = 0;
  /**
   * Seconds between ad server requests; start multiplies this by 1000 for Timer's milliseconds,
   * giving a 30 000 ms period.
   */
  private static final long TIME_INTERVAL = 30;

  private Activity activity;
  private String maxpediaURL;
  private Handler handler = new Handler();
  private LinearLayout linearLayoutParent, linearLayout;
  private ImageView imageViewDefaultBanner;
  private Amazon amazon;
  private Adshandy adshandy;
  private AdMob adMob;
  /**
   * Set by the posted runnable when it starts a network, and cleared on success or just before the
   * next network is scheduled. While it is true, the runnable starts nothing.
   */
  private boolean runLoad = false;
  private String adHTML;
  private boolean adFound;
  /**
   * Network class names to try, in order. adIndex points at the one being tried and starts each
   * rotation at -1, so the first uponInstructions call lands on 0.
   */
  private String[] adNets;
  private int adIndex;
  private long runDelay;
  private Timer getAds;
  private Timer showAd;

  public Ad(Activity activity, LinearLayout linearLayoutParent) {
    this.activity = activity;
    this.linearLayoutParent = linearLayoutParent;
    // Keeps only lowercase letters and digits of the activity title, e.g. "My App 2" becomes
    // "myapp2", which becomes the host prefix of the server URL.
    String appNameUrl = activity.getTitle().toString().toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    maxpediaURL = "https://" + appNameUrl + ".android.adserver.example/android/ad/talking/ad_top.pl";
    initObjects();
  }

  private void initObjects() {
    // With ads off in MyApplication, no views or networks are built, and resume later collapses
    // the parent instead.
    if (MyApplication.Ads) {
      linearLayout = setDefaultBanner(linearLayoutParent);
      amazon = new Amazon(activity, linearLayout);
      // The three listeners behave alike. Success ends the rotation and hides the default image;
      // failure shows the default image again and tries the next network after runDelay.
      amazon.setOnAmazonListener(new OnAdListener() {
        @Override
        public void isAdAvailable(boolean bool) {
          if (bool) {
            runLoad = false;
            adFound = true;
            imageViewDefaultBanner.setVisibility(View.INVISIBLE);
          } else {
            imageViewDefaultBanner.setVisibility(View.VISIBLE);
            uponInstructions(runDelay);
          }
        }
      });

      adshandy = new Adshandy(activity, linearLayout);
      adshandy.setOnAdshandyListener(new OnAdListener() {
        @Override
        public void isAdAvailable(boolean bool) {
          if (bool) {
            runLoad = false;
            adFound = true;
            imageViewDefaultBanner.setVisibility(View.INVISIBLE);
          } else {
            imageViewDefaultBanner.setVisibility(View.VISIBLE);
            uponInstructions(runDelay);
          }
        }
      });

      adMob = new AdMob(activity, linearLayout);
      adMob.setOnAdMobListener(new OnAdListener() {
        @Override
        public void isAdAvailable(boolean bool) {
          if (bool) {
            runLoad = false;
            adFound = true;
            imageViewDefaultBanner.setVisibility(View.INVISIBLE);
          } else {
            imageViewDefaultBanner.setVisibility(View.VISIBLE);
            uponInstructions(runDelay);
          }
        }
      });
    }
  }

  public void start(long delay) {
    // A new Timer is made on each call; stop cancels it and drops the reference, since a cancelled
    // Timer cannot schedule again.
    getAds = new Timer();
    getAds.schedule(new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the timer's own thread, so the request setup is posted to handler.
        handler.post(new Runnable() {
          public void run() {
            AdServer banner = new AdServer(activity);
            banner.setServerUrl(maxpediaURL);
            banner.setAdServerListener(new AdServer.OnAdServerListener() {
              @Override
              public void onAdServerInstruction(String instruction) {
                // A missing reply becomes an empty string, which falls through to AdMob below.
                if (instruction == null) {
                  instruction = "";
                }

                adHTML = "";

                adFound = false;
                adIndex = 0;

                adNets = null;
                String adList;
                // The first line is a comma-separated list of network names and the rest is HTML
                // for AdsHandy. The HTML is cleared when it contains "no ad" in any case.
                if (instruction.indexOf("\n") > -1) {
                  adList = instruction.substring(0, instruction.indexOf("\n")).trim();
                  adHTML = instruction.substring(instruction.indexOf("\n")).trim();
                  if (adHTML.toLowerCase().contains("no ad")) {
                    adHTML = "";
                  }
                } else {
                  adList = instruction.trim();
                  adHTML = "";
                }
                logMessage("AdRun", "AdNetwork:" + instruction);
                logMessage("AdRun", "adList:" + adList);
                logMessage("AdRun", "adHTML: " + adHTML);

                // Any first line without the package prefix, including an empty one, means AdMob
                // alone. A valid list with non-empty HTML is replaced by AdsHandy then AdMob, e.g.
                // "com.selvoro.marketing.Amazon\n<div>…" tries AdsHandy, then AdMob, not Amazon.
                // Only a valid list with no HTML is used as sent.
                if (!adList.toLowerCase(Locale.US).startsWith("com.selvoro.marketing.")) {
                  adList = AdNet.AdMob;
                } else if (adHTML.length() > 0) {
                  adList = AdNet.AdsHandy + "," + AdNet.AdMob;
                }

                // Entries are trimmed so that " com.selvoro.marketing.AdMob" after a comma still
                // matches the AdNet constants.
                adNets = adList.split(",");
                for (int i = 0; i < adNets.length; i++) {
                  adNets[i] = adNets[i].trim();
                }
                // Each server reply restarts the rotation from the first entry, with adFound
                // already cleared above.
                adIndex = -1;
                runDelay = DELAY_DEFAULT;
                uponInstructions(runDelay);
              }
            });
            banner.connect();
          }
        });
      }
    }, delay, TIME_INTERVAL * 1000);
  }

  private void uponInstructions(long delay) {
    // The index advances before the check, so each call tries the next entry. Once the index
    // passes the end, or a network has succeeded, nothing more is scheduled until the next server
    // reply.
    adIndex++;
    logMessage("AdRun", "adFound: " + adFound);
    logMessage("AdRun", "adNets: " + adNets.length);
    logMessage("AdRun", "adIndex: " + adIndex);
    if (!adFound && adNets != null && adIndex < adNets.length) {
      final String showAdFinal = adNets[adIndex];
      if (MyApplication.Ads) {
        runLoad = false;
        imageViewDefaultBanner.setVisibility(View.VISIBLE);
        // One Timer is shared by all scheduled network starts; it is created again only after stop
        // has cancelled and dropped it.
        if (showAd == null) {
          showAd = new Timer();
        }
        showAd.schedule(new TimerTask() {
          @Override
          public void run() {
            handler.post(new Runnable() {
              public void run() {
                // Skips the start while a load is already under way.
                if (!runLoad) {
                  // Hides the AdsHandy and AdMob views before the chosen network starts.
                  setAdsVisibility(LinearLayout.GONE);
                  runLoad = true;
                  // Names match ignoring case. An entry matching none of the three starts nothing,
                  // and since no listener then calls back, the rotation waits for the next server
                  // reply.
                  if (showAdFinal.equalsIgnoreCase(AdNet.AdsHandy)) {
                    adshandy.setAdHTML(adHTML);
                    adshandy.start();
                  } else if (showAdFinal.equalsIgnoreCase(AdNet.Amazon)) {
                    amazon.start();
                  } else if (showAdFinal.equalsIgnoreCase(AdNet.AdMob)) {
                    adMob.start();
                  }
                }
              }
            });
          }
        }, delay);
      }
    }
  }

  public void resume() {
    if (MyApplication.Ads) {
      imageViewDefaultBanner.setVisibility(View.VISIBLE);
      // Restarts only the network that had succeeded, found at adIndex; if none had, nothing is
      // started here.
      if (adFound) {
        if (adNets[adIndex].equalsIgnoreCase(AdNet.AdsHandy)) {
          adshandy.start();
        } else if (adNets[adIndex].equalsIgnoreCase(AdNet.Amazon)) {
          amazon.start();
        } else if (adNets[adIndex].equalsIgnoreCase(AdNet.AdMob)) {
          adMob.start();
        }
      }
    } else {
      // With ads off, the slot is collapsed with GONE and any timers are cancelled.
      if (linearLayoutParent != null) {
        linearLayoutParent.setVisibility(View.GONE);
        stop();
      }
    }
  }

  public void pause() {
    // Only AdMob is paused; the other networks run until stop.
    if (adMob != null) {
      adMob.pause();
    }
  }

  public void stop() {
    // Cancelling both timers ends the server polling and any pending network start. The next start
    // builds a new polling timer, and uponInstructions builds a new start timer.
    if (showAd != null) {
      showAd.cancel();
      showAd = null;
    }
    if (getAds != null) {
      getAds.cancel();
      getAds = null;
    }
    if (adshandy != null) {
      adshandy.stop();
    }
    if (adMob != null) {
      adMob.stop();
    }
    if (amazon != null) {
      amazon.stop();
    }
  }

  public void destroy(boolean clearCache) {
    if (adshandy != null) {
      // clearCache is passed only to AdsHandy.
      adshandy.destroy(clearCache);
    }
    if (adMob != null) {
      adMob.destroy();
    }
    if (amazon != null) {
      amazon.destroy();
    }
  }

  /**
   * Default banner advert, chosen in setDefaultBanner and read again by its click listener.
   */
  AdSelect.Advert selected;

  /**
   * Builds the slot: the parent holds a FrameLayout with the default image underneath and a
   * centred vertical LinearLayout on top. That top layout is returned for the networks to draw
   * into. This must run before the networks are created, since they receive it.
   */
  private LinearLayout setDefaultBanner(LinearLayout linearLayoutParent) {
    // the image is always used within a FrameLayout
    FrameLayout frameLayout = new FrameLayout(activity);
    // define layout of FrameLayout
    frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // define image of FrameLayout
    imageViewDefaultBanner = new ImageView(activity);
    imageViewDefaultBanner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    imageViewDefaultBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);

    selected = new AdSelect(activity).getAdvert(22001);

    // set Bitmap of the image defined on top
    Bitmap adImage = BitmapFactory.decodeFile(selected.getFilepath());
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // On phones the bitmap is scaled to 32/60 of its pixel size times density, with the integer
    // division done first. A 300 px wide image at density 2 gives 32*300/60 = 160, then 320 px.
    // Tablets use the full pixel size times density, 600 px in the same case.
    int w = (int) Math.ceil((32 * adImage.getWidth() / 60) * metrics.density);
    int h = (int) Math.ceil((32 * adImage.getHeight() / 60) * metrics.density);
    if (Device.isTablet(activity)) {
      w = (int) Math.ceil((1 * adImage.getWidth()) * metrics.density);
      h = (int) Math.ceil((1 * adImage.getHeight()) * metrics.density);
    }
    adImage = Bitmap.createScaledBitmap(adImage, w, h, false);
    imageViewDefaultBanner.setImageBitmap(adImage);

    // set where the click on the image will go to
    imageViewDefaultBanner.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String url;
        // A "legacy" advert links to the store page of a package named in a bundled asset text
        // file, with the publisher link as fallback when the file cannot be opened or is empty.
        // Any other advert goes through the house redirect URL.
        if (selected.getAPK().equalsIgnoreCase("legacy")) {
          InputStream inputStream = null;
          try {
            inputStream = activity.getAssets().open("adshandy" + File.separator + "default_banner.txt");
          } catch (IOException e) {
          }
          // move to generic link in case of not finding ad data
          url = Store.getPublisherLink();
          if (inputStream != null) {
            BufferedInputStream bufInputStream = new BufferedInputStream(inputStream);
            ByteArrayBuffer baf = new ByteArrayBuffer(20);
            int current = 0;
            try {
              while ((current = bufInputStream.read()) != -1) {
                baf.append((byte) current);
              }
              bufInputStream.close();
              inputStream.close();
            } catch (IOException e) {
            }
            // The bytes read are turned into the package name; an empty file keeps the publisher
            // link.
            String packageName = new String(baf.toByteArray());
            if (!packageName.equals("")) {
              url = Store.getProductLink(Store.getBasePackageId(packageName), "DefaultBanner");
            }
          }
        } else {
          // set URL for redirect to house ads
          String appNameUrl = activity.getTitle().toString().toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
          StringBuffer sb = new StringBuffer("https://" + appNameUrl
              + ".android.adserver.example/android/ad/banner/house_redirect_banner.pl");
          sb.append("?" + UserInfos.UserParams(activity).toString());
          // A "generic" advert adds no redirect_id parameter; any other APK value is sent as
          // redirect_id.
          if (!selected.getAPK().equalsIgnoreCase("generic")) {
            sb.append("&redirect_id=" + selected.getAPK());
          }
          url = sb.toString();
        }
        // launch Intent
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The click does nothing when QualityAssurance.isIntentAvailable returns false.
        if (QualityAssurance.isIntentAvailable(activity, intent)) {
          activity.startActivity(intent);
        }
      }
    });

    // add the image defined up to the FrameLayout
    frameLayout.addView(imageViewDefaultBanner);

    // also the LinearLayout which is inside the FrameLayout is defined as
    // children
    LinearLayout linearLayout = new LinearLayout(activity);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout
        .setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    frameLayout.addView(linearLayout);

    // define the layout of the parent LinearLayout
    if (linearLayoutParent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
      LinearLayout.LayoutParams linearLayoutLayoutParams =
          (LinearLayout.LayoutParams) linearLayoutParent.getLayoutParams();
      linearLayoutParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, linearLayoutLayoutParams.weight));
    } else if (linearLayoutParent.getLayoutParams() instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams frameLayoutLayoutParams =
          (FrameLayout.LayoutParams) linearLayoutParent.getLayoutParams();
      linearLayoutParent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT, frameLayoutLayoutParams.gravity));
    } else if (linearLayoutParent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
      linearLayoutParent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT));
    } else {
      linearLayoutParent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // set background drawable of parent LinearLayout
    linearLayoutParent.setBackgroundResource(R.drawable.ad_banner_default_background);

    // set padding of parent LinearLayout
    float scale = activity.getResources().getDisplayMetrics().density;
    // Converts 2 dp to pixels with rounding, e.g. density 1.5 gives 3 + 0.5 = 3.5, truncated to 3.
    int padding = (int) (2 * scale + 0.5f);
    linearLayoutParent.setPadding(0, padding, 0, padding);

    // add the FrameLayout, which holds the ImageView, to parent LinearLayout
    linearLayoutParent.addView(frameLayout);

    return linearLayout;
  }

  /**
   * Covers only the AdsHandy and AdMob views; Amazon's view is not changed here.
   */
  private void setAdsVisibility(int visibility) {
    adshandy.setVisibility(visibility);
    adMob.setVisibility(visibility);
  }

  /**
   * Values are compared case-insensitively with the server's list entries and are also used to
   * build the fallback lists.
   */
  private static class AdNet {
    @SuppressWarnings("unused")
    public static final String Kaufcom = "com.selvoro.marketing.Kaufcom";
    public static final String Amazon = "com.selvoro.marketing.Amazon";
    public static final String AdsHandy = "com.selvoro.marketing.Adshandy";
    public static final String AdMob = "com.selvoro.marketing.AdMob";
  }

  interface OnAdListener {
    public void isAdAvailable(boolean bool);
  }

  /**
   * Multi-line messages print one line each, with "+" after the task tag so every printed line
   * stays tagged. For example, task AdRun with "a\nb" prints "[AdRun+] a" and "[AdRun+] b".
   */
  private static void logMessage(String task, String msg) {
    if (msg.indexOf("\n") > -1) {
      String[] msgs = msg.split("\n");
      for (int i = 0; i < msgs.length; i++) {
        System.out.println("[" + task + "+] " + msgs[i]);
      }
    } else {
      System.out.println("[" + task + "] " + msg);
    }
  }
}
