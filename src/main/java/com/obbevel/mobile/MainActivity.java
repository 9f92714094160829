/*
 * Hosts the web client in a WebView and surrounds it with native screens. onCreate first checks
 * the package signature, then shows a splash that hands off to a delayed startup task, or goes
 * straight to the main screen with its top bar, progress bar, content frame and tab bar.
 * Navigation, downloads, file picking and geolocation are handed to listener objects built with
 * this activity and a numeric code, so the public fields work as state shared with them. The
 * update path runs from checkForUpdate through background tasks to showUpdateBanner, then through
 * the install-permission and installer results in onActivityResult, and ends in isVerifiedUpdate
 * or discardUpdate. The preference keys update_checked, update_resume and update_route carry
 * update state across restarts.
 */
package com.obbevel.mobile;

import app.shell.MainDialogListener;
import app.shell.DownloadStartListener;
import app.shell.ActionClickListener;
import app.shell.AppStartupTask;
import app.shell.TargetClickListener;
import app.shell.OnboardingStep;
import app.shell.ResultCallback;
import app.shell.WindowInsetsListener;
import app.shell.MainWebViewClient;
import app.shell.MainChromeClient;
import app.shell.ReferenceImageView;
import app.shell.UrlUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Native Android shell around the responsive web client.
 * Adds native file selection, external-link handling, in-app updates and a strict WebView policy.
 */
public final class MainActivity extends Activity {
  /**
   * Fallback start page, prefix for openPage and the default for update_route.
   */
  private static final String APP_ROOT = "https://artisano.example/artisano/";
  /**
   * Request codes that onActivityResult uses to tell its three results apart; the geolocation
   * permission uses the literal 42 in onRequestPermissionsResult instead.
   */
  public static final int REQUEST_FILE_CHOOSER = 41;
  public static final int REQUEST_UPDATE_FILE = 53;
  public static final int REQUEST_INSTALL_PACKAGES = 52;
  /**
   * Palette reused by the view builders and screens below.
   */
  public static final int PRIMARY_COLOR = Color.rgb(0, 131, 62);
  public static final int DARK_COLOR = Color.rgb(15, 45, 34);
  public static final int MUTED_COLOR = Color.rgb(93, 110, 103);

  /**
   * Stays null until showMainScreen runs and is reset to null in onDestroy, so lifecycle and
   * update code test it before use; topBar, tabBar, contentFrame and progressBar are likewise only
   * set by showMainScreen.
   */
  public WebView webView;
  public FrameLayout contentFrame;
  public LinearLayout rootLayout;
  public LinearLayout tabBar;
  public LinearLayout topBar;
  public ProgressBar progressBar;
  public TextView titleView;
  /**
   * Pending WebView file-chooser callback; onActivityResult answers and clears it, and onDestroy
   * answers it with null if it is still open.
   */
  public ValueCallback<Uri[]> fileChooserCallback;
  /**
   * Kept together with geolocationOrigin until resolveGeolocation answers the prompt.
   */
  public GeolocationPermissions.Callback geolocationCallback;
  public String geolocationOrigin;
  /**
   * Prevents a second offline overlay from stacking on the first; hideOfflineView clears it.
   */
  public boolean offlineShown;
  /**
   * Volatile because checkForUpdate starts a separate thread, so these flags are read and written
   * across threads.
   */
  public volatile boolean checkingUpdate;
  public volatile boolean downloadingUpdate;
  /**
   * Non-null while a banner is on screen; this blocks both new update checks and a second banner.
   */
  public LinearLayout updateBanner;
  /**
   * Update description kept while the install permission is requested; discardUpdate and the
   * installer result clear it.
   */
  public JSONObject pendingUpdate;
  /**
   * Main-thread handler; onDestroy removes everything still queued here, including the splash's
   * delayed start.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Static and given the activity explicitly. The bars are made visible before the guard, so this
   * happens even when an overlay already exists or the activity is finishing. It returns early
   * when the main screen was never built. The overlay fills the content frame and is added after
   * the WebView, so it draws on top of it.
   */
  public static void showOfflineView(MainActivity activity, String message) {
    if (activity.topBar != null) activity.topBar.setVisibility(View.VISIBLE);
    if (activity.tabBar != null) activity.tabBar.setVisibility(View.VISIBLE);
    if (activity.isFinishing() || activity.offlineShown || activity.contentFrame == null) return;
    activity.offlineShown = true;
    // progressBar is non-null here because showMainScreen creates it together with contentFrame.
    activity.progressBar.setVisibility(View.GONE);
    LinearLayout offline = new LinearLayout(activity);
    // hideOfflineView finds and removes the overlay by this tag.
    offline.setTag("offline");
    offline.setOrientation(LinearLayout.VERTICAL);
    offline.setPadding(activity.dpToPx(28), activity.dpToPx(42), activity.dpToPx(28), activity.dpToPx(24));
    offline.setGravity(Gravity.CENTER);
    offline.setBackgroundColor(Color.WHITE);

    offline.addView(activity.createLogo(80, ImageView.ScaleType.FIT_CENTER));
    TextView title = activity.createTextView("Retrouvons la connexion", 24, DARK_COLOR, true);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, activity.dpToPx(20), 0, activity.dpToPx(12));
    offline.addView(title);
    TextView body = activity.createTextView(message, 16, MUTED_COLOR, false);
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, 0, 0, activity.dpToPx(24));
    offline.addView(body);
    Button retry = activity.createButton("Réessayer", new AppStartupTask(activity, 1));
    offline.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(52)));
    activity.contentFrame.addView(offline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Only intent data accepted by UrlUtils.isSiteUrl is used; a null intent, missing data or a
   * rejected URL all give APP_ROOT.
   */
  public static String resolveStartUrl(Intent intent) {
    String requested = intent != null && intent.getData() != null ? intent.getData().toString() : "";
    return UrlUtils.isSiteUrl(requested) ? requested : APP_ROOT;
  }

  /**
   * Height is given in dp and converted. The asset stream is closed by try-with-resources even
   * when decoding fails.
   */
  public final ImageView createLogo(int height, ImageView.ScaleType scaleType) {
    ImageView logo = new ImageView(this);
    logo.setScaleType(scaleType);
    try (InputStream stream = getAssets().open("logo.png")) {
      logo.setImageBitmap(BitmapFactory.decodeStream(stream));
    } catch (IOException ignored) {
      // Without the asset the logo simply stays empty.
    }
    logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(height)));
    return logo;
  }

  /**
   * The click goes through TargetClickListener with code 2, which wraps the given action.
   */
  public final Button createButton(String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(15);
    button.setBackground(createRoundedBackground(PRIMARY_COLOR, 12));
    button.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
    button.setOnClickListener(new TargetClickListener(action, 2));
    return button;
  }

  /**
   * The last-check time defaults to 0, so the first call on a fresh install always passes. If the
   * last check was at T, a call at T+299999 ms is skipped and one at T+300000 ms runs. This method
   * never writes update_checked.
   */
  public final void checkForUpdate() {
    long lastCheck = getPreferences(MODE_PRIVATE).getLong("update_checked", 0L);
    // At most one background check every five minutes.
    if (!checkingUpdate && !downloadingUpdate && updateBanner == null
      && System.currentTimeMillis() - lastCheck >= 300000L) {
      // Set before the thread starts, so a second call during the check is skipped; this method
      // never clears it.
      checkingUpdate = true;
      new Thread(new AppStartupTask(this, 5), "artisano-update").start();
    }
  }

  /**
   * Answers the stored geolocation prompt at most once; clearing both fields makes a repeat call a
   * no-op. The last argument false asks WebView not to retain the decision.
   */
  public final void resolveGeolocation(boolean allowed) {
    if (geolocationCallback != null) {
      geolocationCallback.invoke(geolocationOrigin, allowed, false);
      geolocationCallback = null;
      geolocationOrigin = null;
    }
  }

  public final int dpToPx(float value) {
    // Adding 0.5 before the int cast rounds to nearest. At density 2.75, 12 dp gives 33.5, which
    // becomes 33, and 35 dp gives 96.75, which becomes 96.
    return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
  }

  /**
   * Removes any offline overlay first so the new page is visible; openPage("home") loads APP_ROOT
   * followed by ?view=home. Requires the main screen to exist.
   */
  public final void openPage(String view) {
    hideOfflineView();
    webView.loadUrl(APP_ROOT + "?view=" + view);
  }

  /**
   * No-op while finishing, destroyed or when a banner already exists. Both buttons pass the same
   * update object to ActionClickListener, "Oui" with code 0 and "Plus tard" with code 1.
   */
  public final void showUpdateBanner(JSONObject update) {
    if (isFinishing() || isDestroyed() || updateBanner != null) return;
    updateBanner = new LinearLayout(this);
    updateBanner.setGravity(Gravity.CENTER_VERTICAL);
    updateBanner.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
    updateBanner.setBackgroundColor(Color.rgb(238, 247, 237));
    TextView message = createTextView("Mise à jour disponible. Installer maintenant ?", 12, DARK_COLOR, false);
    updateBanner.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button install = new Button(this);
    install.setText("Oui");
    install.setOnClickListener(new ActionClickListener(this, update, 0));
    updateBanner.addView(install);
    Button later = new Button(this);
    later.setText("Plus tard");
    later.setTextSize(11);
    later.setOnClickListener(new ActionClickListener(this, update, 1));
    updateBanner.addView(later);
    // Inserted just above the tab bar.
    rootLayout.addView(updateBanner, Math.max(0, rootLayout.getChildCount() - 1));
  }

  /**
   * Only an allow-list of links is opened. Any user-info part is rejected. https needs a host and
   * the default port (-1 or 443). A tel link's body must be 3 to 24 digits, spaces, parentheses or
   * hyphens with an optional leading plus. mailto is accepted when it has no CR or LF and is under
   * 2048 characters. Every other scheme, including http, and any parse exception leads to the
   * toast.
   */
  public final void openExternalLink(String url) {
    boolean allowed;
    try {
      URI parsed = new URI(url);
      if (parsed.getRawUserInfo() == null) {
        String scheme = parsed.getScheme() == null ? "" : parsed.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
          allowed = parsed.getHost() != null && (parsed.getPort() == -1 || parsed.getPort() == 443);
        } else if ("tel".equals(scheme)) {
          allowed = parsed.getRawSchemeSpecificPart().matches("\\+?[0-9 ()-]{3,24}");
        } else {
          allowed = "mailto".equals(scheme) && !url.contains("\r") && !url.contains("\n") && url.length() < 2048;
        }
      } else {
        allowed = false;
      }
    } catch (Exception error) {
      allowed = false;
    }
    if (!allowed) {
      Toast.makeText(this, "Ce lien ne peut pas être ouvert dans Artisano.", Toast.LENGTH_SHORT).show();
      return;
    }
    // The scheme is lower-cased, as for the allow-list, before it picks the action below.
    Uri uri = Uri.parse(url).normalizeScheme();
    // tel opens the dialer rather than placing a call, mailto opens a composer, and https opens a
    // viewer.
    String action = "tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL
      : "mailto".equals(uri.getScheme()) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
    Intent intent = new Intent(action, uri);
    if ("https".equals(uri.getScheme())) {
      // CATEGORY_BROWSABLE limits resolution to activities that accept links coming from a
      // browser.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
    }
    try {
      // Links that isSiteUrl accepts are pinned to a browser package, found by probing with a
      // neutral https URL. Each candidate other than this app and the "android" package overwrites
      // the package. The loop stops at the default browser, so otherwise the last acceptable
      // candidate wins. When none qualifies, the intent keeps no package.
      if ("https".equals(uri.getScheme()) && UrlUtils.isSiteUrl(url)) {
        // App links would come straight back here, so hand them to a browser, preferring the default one.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo defaultBrowser = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo candidate : getPackageManager().queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)) {
          String packageName = candidate.activityInfo.packageName;
          if (!packageName.equals(getPackageName()) && !packageName.equals("android")) {
            intent.setPackage(packageName);
            if (defaultBrowser != null && packageName.equals(defaultBrowser.activityInfo.packageName)) {
              break;
            }
          }
        }
      }
      // A missing handler surfaces as ActivityNotFoundException, which becomes the long toast.
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, "Installez un navigateur ou une application compatible pour ouvrir ce lien.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Resets offlineShown even when no tagged overlay is found.
   */
  public final void hideOfflineView() {
    if (contentFrame == null) return;
    View offline = contentFrame.findViewWithTag("offline");
    if (offline != null) contentFrame.removeView(offline);
    offlineShown = false;
  }

  public final GradientDrawable createRoundedBackground(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    // The radius is given in dp.
    drawable.setCornerRadius(dpToPx(radius));
    return drawable;
  }

  /**
   * The selected item is handled by MainDialogListener with code 1; the null neutral listener only
   * dismisses the dialog.
   */
  public final void showChatPicker() {
    new AlertDialog.Builder(this)
      .setTitle("Avec qui souhaitez-vous parler ?")
      .setItems(new String[] {"Awa · assistante WhatsApp", "Moussa · assistant WhatsApp"}, new MainDialogListener(this, 1))
      .setNeutralButton("Fermer", null)
      .show();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The signature gate runs before any view is built. On failure, a non-cancelable dialog whose
    // button goes to MainDialogListener code 4 is the only UI, and every view field stays null, so
    // the null checks in onResume, onPause and onBackPressed skip their work.
    if (!hasTrustedPackageSignature()) {
      new AlertDialog.Builder(this)
        .setTitle("Application non reconnue")
        .setMessage("Installez la version officielle depuis artisano.example. Cette copie a une signature différente.")
        .setCancelable(false)
        .setPositiveButton("Fermer", new MainDialogListener(this, 4))
        .show();
      return;
    }
    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(Color.WHITE);
    // Window insets are handled on the root layout by WindowInsetsListener.
    rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());
    setContentView(rootLayout);

    // The stored route is passed through UrlUtils.canonicalUrl. Both keys are removed before the
    // screen is shown, so resuming after an update happens only once. The branch after this one
    // sends deep links straight to the main screen without the splash.
    if (getPreferences(MODE_PRIVATE).getBoolean("update_resume", false)) {
      String safeUrl = UrlUtils.canonicalUrl(getPreferences(MODE_PRIVATE).getString("update_route", APP_ROOT));
      getPreferences(MODE_PRIVATE).edit().remove("update_resume").remove("update_route").apply();
      showMainScreen(safeUrl);
    } else if (getIntent().getData() != null) {
      showMainScreen(resolveStartUrl(getIntent()));
    } else {
      // Splash layout: artwork anchored at the bottom and a brand column offset from the top.
      rootLayout.removeAllViews();
      FrameLayout splash = new FrameLayout(this);
      splash.setBackgroundColor(Color.WHITE);
      rootLayout.addView(splash, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
      ));
      FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        dpToPx(340),
        Gravity.BOTTOM
      );
      // ReferenceImageView index 0 is used for the splash; onboarding uses 1 to 3.
      splash.addView(new ReferenceImageView(this, 0), artParams);

      LinearLayout brand = new LinearLayout(this);
      brand.setOrientation(LinearLayout.VERTICAL);
      brand.setGravity(Gravity.CENTER);
      brand.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
      ImageView logo = createLogo(118, ImageView.ScaleType.FIT_CENTER);
      logo.setContentDescription("Logo officiel Artisano");
      brand.addView(logo);
      TextView name = createTextView("Artisano", 36, PRIMARY_COLOR, true);
      name.setGravity(Gravity.CENTER);
      brand.addView(name);

      // Three-colour divider under the name.
      int[] stripeColors = {PRIMARY_COLOR, Color.rgb(255, 209, 0), Color.rgb(231, 26, 42)};
      LinearLayout stripes = new LinearLayout(this);
      for (int color : stripeColors) {
        View stripe = new View(this);
        stripe.setBackgroundColor(color);
        stripes.addView(stripe, new LinearLayout.LayoutParams(dpToPx(35), dpToPx(3)));
      }
      LinearLayout.LayoutParams stripeParams = new LinearLayout.LayoutParams(dpToPx(105), dpToPx(3));
      stripeParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
      brand.addView(stripes, stripeParams);

      TextView slogan = createTextView("Travail sérieux,\nrelation de confiance", 20, DARK_COLOR, true);
      slogan.setGravity(Gravity.CENTER);
      brand.addView(slogan);
      FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP
      );
      brandParams.topMargin = dpToPx(75);
      splash.addView(brand, brandParams);
      // After 1000 ms the startup task with code 0 runs on the main thread; onDestroy drops it if
      // the activity is destroyed first.
      mainHandler.postDelayed(new AppStartupTask(this, 0), 1000L);
    }
  }

  /**
   * On API 28 and later the signers come from SigningInfo; older releases read the deprecated
   * signatures array. Exactly one signer is required. Its certificate bytes are hashed with
   * SHA-256, written as upper-case hex and compared with a fixed digest. Any exception, such as a
   * missing package entry or null signing info, returns false.
   */
  private boolean hasTrustedPackageSignature() {
    try {
      PackageInfo packageInfo;
      if (Build.VERSION.SDK_INT >= 28) {
        packageInfo = getPackageManager().getPackageInfo(
          getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES
        );
      } else {
        @SuppressWarnings("deprecation")
        PackageInfo legacyInfo = getPackageManager().getPackageInfo(
          getPackageName(),
          PackageManager.GET_SIGNATURES
        );
        packageInfo = legacyInfo;
      }
      Signature[] signatures;
      if (Build.VERSION.SDK_INT >= 28) {
        signatures = packageInfo.signingInfo.getApkContentsSigners();
      } else {
        @SuppressWarnings("deprecation")
        Signature[] legacySignatures = packageInfo.signatures;
        signatures = legacySignatures;
      }
      // Zero signers or several signers both fail the check.
      if (signatures.length != 1) return false;
      byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
        .digest(signatures[0].toByteArray());
      StringBuilder hash = new StringBuilder();
      // Two upper-case hex digits per byte, with negative bytes printed unsigned: -1 becomes FF
      // and 10 becomes 0A. Locale.ROOT keeps the digits ASCII.
      for (byte value : digest) hash.append(String.format(java.util.Locale.ROOT, "%02X", value));
      return "FA570E64819CA34B9A5F9A641E2782684AFA402F3E820252E384258164DBB0EF"
        .equals(hash.toString());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * step must be 0, 1 or 2, because every array below is indexed by it; any other value throws
   * ArrayIndexOutOfBoundsException. The root layout is rebuilt on each call.
   */
  public final void showOnboarding(int step) {
    rootLayout.removeAllViews();
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dpToPx(24), dpToPx(15), dpToPx(24), dpToPx(10));
    scroller.addView(page);
    // Height 0 with weight 1 lets the scroller take the free space, so the button and dots added
    // later stay pinned below it.
    rootLayout.addView(scroller, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1
    ));

    TextView skip = createTextView("Passer", 14, PRIMARY_COLOR, false);
    skip.setGravity(Gravity.END);
    skip.setPadding(0, 0, 0, dpToPx(18));
    // "Passer" goes through TargetClickListener with code 0, whatever the current step.
    skip.setOnClickListener(new TargetClickListener(this, 0));
    page.addView(skip);

    TextView stepLabel = createTextView("ETAPE " + (step + 1) + " SUR 3", 11, PRIMARY_COLOR, true);
    stepLabel.setBackground(createRoundedBackground(Color.rgb(238, 246, 233), 20));
    stepLabel.setPadding(dpToPx(12), dpToPx(5), dpToPx(12), dpToPx(5));
    page.addView(stepLabel, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ));

    String[] titles = {
      "Trouvez un<br><font color='#007337'>professionnel</font><br>près de vous",
      "Contact direct<br><font color='#007337'>via WhatsApp</font>",
      "Consultez les avis<br><font color='#007337'>et certificats</font>"
    };
    String[] paragraphs = {
      "Des ouvriers, entreprises, quincailleries et écoles de formation établis au Sénégal.",
      "Echangez avec le professionnel de votre choix lorsqu’il a autorisé son contact.",
      "Choisissez grâce aux avis publiés après prestation et aux qualifications présentées."
    };
    TextView title = createTextView("", 31, DARK_COLOR, true);
    // The titles hold inline font tags, so they are parsed as HTML in legacy mode.
    title.setText(Html.fromHtml(titles[step], Html.FROM_HTML_MODE_LEGACY));
    title.setLineSpacing(0, 1.04f);
    title.setPadding(0, dpToPx(14), 0, dpToPx(8));
    page.addView(title);

    TextView body = createTextView(paragraphs[step], 15, MUTED_COLOR, false);
    body.setLineSpacing(dpToPx(4), 1.0f);
    body.setPadding(0, 0, 0, dpToPx(9));
    page.addView(body);

    // The media index is step + 1, and the last step gets a taller box (275 dp instead of 245 dp).
    ReferenceImageView mediaView = new ReferenceImageView(this, step + 1);
    page.addView(mediaView, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dpToPx(step == 2 ? 275 : 245)
    ));

    String[][] labels = {
      {"Métiers variés", "Profils présentés", "Projets locaux"},
      {"Contact autorisé", "Echanges directs", "Devis à convenir"},
      {"Avis publiés", "Informations claires", "Choix éclairé"}
    };
    LinearLayout proof = new LinearLayout(this);
    proof.setBackground(createRoundedBackground(Color.rgb(245, 249, 244), 19));
    proof.setPadding(dpToPx(9), dpToPx(16), dpToPx(9), dpToPx(16));
    for (String label : labels[step]) {
      TextView item = createTextView(label, 11, PRIMARY_COLOR, false);
      item.setGravity(Gravity.CENTER);
      item.setPadding(dpToPx(3), 0, dpToPx(3), 0);
      proof.addView(item, new LinearLayout.LayoutParams(0, dpToPx(42), 1));
    }
    page.addView(proof);

    // OnboardingStep gets the current step and decides what follows; only the last step is
    // labelled "Commencer".
    Button next = createButton(step == 2 ? "Commencer  →" : "Suivant  →", new OnboardingStep(this, step));
    LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dpToPx(52)
    );
    nextParams.setMargins(dpToPx(24), dpToPx(8), dpToPx(24), 0);
    rootLayout.addView(next, nextParams);

    String marker = step == 0 ? "●  ○  ○" : step == 1 ? "○  ●  ○" : "○  ○  ●";
    TextView dots = createTextView(marker, 16, PRIMARY_COLOR, false);
    dots.setGravity(Gravity.CENTER);
    dots.setPadding(0, dpToPx(10), 0, dpToPx(10));
    rootLayout.addView(dots);
  }

  public final void showMainScreen(String initialUrl) {
    // Rebuilds the whole screen. The child order topBar, progressBar, contentFrame, tabBar
    // matters, because showUpdateBanner inserts before the last child.
    rootLayout.removeAllViews();
    topBar = new LinearLayout(this);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
    ImageView logo = createLogo(38, ImageView.ScaleType.FIT_CENTER);
    topBar.addView(logo, new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38)));
    logo.setContentDescription("Artisano accueil");
    logo.setOnClickListener(new TargetClickListener(this, 1));

    titleView = createTextView("Artisano", 20, PRIMARY_COLOR, true);
    titleView.setPadding(dpToPx(8), 0, 0, 0);
    topBar.addView(titleView, new LinearLayout.LayoutParams(0, dpToPx(44), 1));
    titleView.setGravity(Gravity.CENTER_VERTICAL);

    // The menu button runs the startup task with code 4.
    Button menuButton = createButton("☰", new AppStartupTask(this, 4));
    menuButton.setContentDescription("Menu Artisano");
    topBar.addView(menuButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(42)));
    rootLayout.addView(topBar);

    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    rootLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(3)));

    contentFrame = new FrameLayout(this);
    rootLayout.addView(contentFrame, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1
    ));

    webView = new WebView(this);
    contentFrame.addView(webView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    // Static call, so it turns off remote debugging for every WebView in the process.
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings settings = webView.getSettings();
    // JavaScript and DOM storage are on, while file, content and cross-origin file-URL access are
    // all off and mixed content is refused.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setSaveFormData(false);
    // LOAD_NO_CACHE always fetches pages from the network, and form data is not saved.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Multiple windows are supported, but scripts may not open them automatically.
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // The suffix is appended to the default user agent, so the server can tell requests from this
    // shell apart.
    settings.setUserAgentString(settings.getUserAgentString() + " ObbeVelAndroid/1.3.0");
    CookieManager.getInstance().setAcceptCookie(true);
    // Cookies are accepted for the app's own site but third-party cookies are refused for this
    // WebView.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

    // The clients and download listener are attached before loadUrl, so the first navigation
    // already goes through them.
    webView.setWebViewClient(new MainWebViewClient(this, 0));
    webView.setWebChromeClient(new MainChromeClient(this));
    webView.setDownloadListener(new DownloadStartListener(this));

    tabBar = new LinearLayout(this);
    tabBar.setPadding(dpToPx(2), dpToPx(5), dpToPx(2), dpToPx(5));
    // labels and views are parallel arrays of equal length. Each tab captures its own view name
    // and passes it to ActionClickListener with code 2.
    String[] labels = {"⌂\nAccueil", "⌕\nRechercher", "＋\nDemande", "▱\nMessages", "◎\nProfil"};
    String[] views = {"home", "search", "request", "requests", "me"};
    for (int i = 0; i < labels.length; i++) {
      String view = views[i];
      TextView tab = createTextView(labels[i], 12, PRIMARY_COLOR, true);
      tab.setGravity(Gravity.CENTER);
      tab.setContentDescription(labels[i].replace('\n', ' '));
      tab.setPadding(0, dpToPx(4), 0, dpToPx(4));
      tab.setOnClickListener(new ActionClickListener(this, view, 2));
      tabBar.addView(tab, new LinearLayout.LayoutParams(0, dpToPx(52), 1));
    }
    rootLayout.addView(tabBar);

    webView.loadUrl(initialUrl);
    // Runs the throttled update check once the main screen exists.
    checkForUpdate();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Install-permission result. When the permission is granted and an update is pending, the page
    // is asked whether it has unsaved edits, and the answer goes to ResultCallback code 1. If the
    // page function is absent, Boolean(undefined) yields false. Every other outcome discards the
    // update.
    if (requestCode == REQUEST_INSTALL_PACKAGES) {
      if (getPackageManager().canRequestPackageInstalls() && pendingUpdate != null) {
        if (webView == null) {
          discardUpdate();
        } else {
          webView.evaluateJavascript(
            "Boolean(window.socHasPendingEdits && window.socHasPendingEdits())",
            new ResultCallback(this, 1)
          );
        }
      } else discardUpdate();
      // Returning here keeps this result away from the file-chooser handling below.
      return;
    }
    // Installer result, handled the same way whatever resultCode says: resume keys cleared, the
    // read grant on the APK URI revoked, the cached file deleted and update state reset.
    if (requestCode == REQUEST_UPDATE_FILE) {
      getPreferences(MODE_PRIVATE).edit()
        .remove("update_resume")
        .remove("update_route")
        .apply();
      revokeUriPermission(Uri.parse("content://com.artisano.mobile.release/release.apk"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
      new File(getCacheDir(), "release.apk").delete();
      pendingUpdate = null;
      downloadingUpdate = false;
      if (webView != null) webView.onResume();
      return;
    }
    // Any other result is ignored unless it answers an open file chooser.
    if (requestCode != REQUEST_FILE_CHOOSER || fileChooserCallback == null) return;
    final int maxFileCount = 10;
    ArrayList<Uri> uris = new ArrayList<>();
    if (resultCode == RESULT_OK && data != null) {
      if (data.getClipData() != null) {
        // At most 10 items are read. With 14 picked, only the first 10 are looked at, and any of
        // those without a content: scheme are dropped.
        for (int i = 0; i < Math.min(maxFileCount, data.getClipData().getItemCount()); i++) {
          Uri uri = data.getClipData().getItemAt(i).getUri();
          if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
        }
      } else if (data.getData() != null && "content".equals(data.getData().getScheme())) {
        uris.add(data.getData());
      }
    }
    // An empty list is passed as null, which WebView treats as a cancelled pick. The callback is
    // then cleared so it is answered only once.
    fileChooserCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    fileChooserCallback = null;
  }

  @Override public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 42 is the geolocation permission request; only the first result is read, and an empty result
    // denies it.
    if (requestCode == 42) {
      boolean allowed = grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      resolveGeolocation(allowed);
    }
  }

  @Override public void onBackPressed() {
    // Back moves through WebView history first, removing the overlay so the earlier page shows.
    // With no history, the default behaviour applies.
    if (webView != null && webView.canGoBack()) {
      hideOfflineView();
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see the new deep link.
    setIntent(intent);
    // With no root layout the signature gate is showing, and it stays the only UI.
    if (rootLayout == null) return;
    String requested = resolveStartUrl(intent);
    // Without a WebView (splash or onboarding showing), the main screen is built and replaces
    // them.
    if (webView == null) showMainScreen(requested);
    else webView.loadUrl(requested);
  }

  @Override public void onPause() {
    super.onPause();
    if (webView != null) {
      webView.onPause();
      // Cookies are flushed to persistent storage whenever the activity leaves the foreground.
      CookieManager.getInstance().flush();
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
      // The check is throttled, so frequent resumes start at most one check every five minutes.
      checkForUpdate();
    }
  }

  @Override public void onDestroy() {
    // Pending WebView callbacks are answered before teardown, denying geolocation and returning no
    // files, so the page is not left waiting.
    resolveGeolocation(false);
    if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
    if (webView != null) {
      webView.stopLoading();
      // Loading is stopped before destroy. Nulling the field makes later code skip the WebView.
      webView.destroy();
      webView = null;
    }
    // Drops queued tasks such as the delayed splash start so they cannot run against a destroyed
    // activity.
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * The size is given in sp, the default unit of setTextSize.
   */
  public final TextView createTextView(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  /**
   * Resets download state, deletes the cached APK and clears the resume keys; updateBanner and
   * checkingUpdate are left as they are. The toast is skipped while finishing.
   */
  public final void discardUpdate() {
    downloadingUpdate = false;
    pendingUpdate = null;
    new File(getCacheDir(), "release.apk").delete();
    getPreferences(MODE_PRIVATE).edit().remove("update_resume").remove("update_route").apply();
    if (!isFinishing()) {
      Toast.makeText(
        this,
        "Mise à jour non installée. Vous pourrez réessayer depuis la page de téléchargement.",
        Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Checks a downloaded update against its announced size, SHA-256, package name,
   * version code and signing certificate.
   */
  @SuppressWarnings("deprecation")
  public final boolean isVerifiedUpdate(File file, JSONObject update) throws IOException, NoSuchAlgorithmException {
    if (file.length() != update.optLong("bytes")) return false;
    MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32768];
      int read;
      while ((read = input.read(buffer)) != -1) {
        fileDigest.update(buffer, 0, read);
      }
    }
    StringBuilder fileHash = new StringBuilder();
    for (byte value : fileDigest.digest()) fileHash.append(String.format(Locale.ROOT, "%02x", value));
    if (!fileHash.toString().equalsIgnoreCase(update.optString("sha256"))) return false;

    // Parsing the archive gives its package name, version code and signers. A file that cannot be
    // parsed yields null and is rejected.
    PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(
      file.getAbsolutePath(),
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
    );
    // On API 28 and later the long version code is compared; a missing "version_code" reads as 0.
    // For example, version_code 130 only matches an archive whose version code is 130.
    if (archiveInfo == null
      || !getPackageName().equals(archiveInfo.packageName)
      || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode)
        != update.optInt("version_code")) {
      return false;
    }
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signatures = archiveInfo.signingInfo.getApkContentsSigners();
    } else {
      signatures = archiveInfo.signatures;
    }
    // As at startup, exactly one signer is required, and null signers are rejected as well.
    if (signatures == null || signatures.length != 1) return false;
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    StringBuilder hash = new StringBuilder();
    for (byte value : digest) hash.append(String.format(Locale.ROOT, "%02X", value));
    // Same fixed digest as hasTrustedPackageSignature, so an update is accepted only when its
    // single signing certificate matches the one checked at startup.
    return "FA570E64819CA34B9A5F9A641E2782684AFA402F3E820252E384258164DBB0EF"
      .equals(hash.toString());
  }
}
