/*
 * Hosts a storefront in one activity that switches between a WebView and a native catalog view.
 * Both sit in one vertical layout with an announcement ticker, a top bar, a progress line, an
 * error overlay and a bottom tab bar. load chooses the surface for a URL: URLs the catalog handles
 * stay native, other internal ones go to the WebView through openWeb, and route applies the same
 * choice to links clicked inside web pages. State is shared across callbacks: retryUrl,
 * resetWebHistory, the pending file-chooser callback and the download fields, which
 * onActivityResult consumes through request codes 10 and 11. Lifecycle overrides pause, resume and
 * destroy the helper objects together with the WebView.
 */
package tr.com.lanlavik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import tr.com.lanlavik.updates.AppUpdates;

public final class MainActivity extends Activity {
    /**
     * Navy is the default text and icon color; orange marks the active tab, the notification badge
     * and the progress tint.
     */
    private static final int NAVY = Color.rgb(23, 60, 80), ORANGE = Color.rgb(245, 138, 0);
    /**
     * Entries line up with the tab labels and icons built in onCreate, so tab i loads the store
     * root plus PATHS[i]. markTabs maps paths back to the same indices by prefix, so reordering
     * one side without the other makes the highlight disagree with the page.
     */
    private static final String[] PATHS = {"/", "/kategoriler", "/teklif-listem", "/musteri/panel", "/iletisim"};
    /**
     * Pending WebView file-chooser callback, which must be answered once. It gets null when
     * replaced, when no picker app exists, or on destroy, and the picker result in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;
    private WebView web; private NativeCatalogView catalogView; private ProgressBar progress; private LinearLayout error;
    /**
     * Set by openWeb so the next onPageFinished, while the WebView is visible, clears history.
     * Back from a page opened out of native UI then returns to the catalog instead of earlier web
     * pages.
     */
    private ProductAnnouncements announcements; private AppUpdates updates; private boolean resetWebHistory;
    private TextView offer, notificationBadge;
    private final TextView[] tabs = new TextView[5];
    /**
     * retryUrl starts at the store root and follows openWeb and onPageStarted for internal URLs.
     * Error callbacks show the overlay only when the failing main-frame URL equals it. The
     * download fields are captured by the download listener and read later by saveDownload, after
     * the save picker returns.
     */
    private String retryUrl = "https://store.example", downloadUrl, downloadCookies, downloadAgent;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdates(this, false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        // Below Android R the legacy system-window insets become padding and are consumed. On R
        // and later only the display cutout and keyboard are padded, because enterFullscreen hides
        // the system bars. Returning CONSUMED stops children from applying the insets again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
            Insets bars = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });

        offer = label("", 12); offer.setGravity(Gravity.CENTER_VERTICAL); offer.setTextColor(Color.rgb(84,38,0)); offer.setPadding(dp(12), dp(6), dp(12), dp(6)); offer.setMinHeight(dp(32));
        // A repeat limit of -1 scrolls forever, but a marquee only runs while the view is
        // selected, which updateOffer controls.
        offer.setSingleLine(true); offer.setEllipsize(TextUtils.TruncateAt.MARQUEE); offer.setMarqueeRepeatLimit(-1);
        offer.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(255,225,103), Color.rgb(255,151,84)}));
        root.addView(offer, linear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The last announcement saved in preferences shows right away on launch, with built-in
        // text as the fallback; updateOffer writes each new value back.
        updateOffer(getPreferences(MODE_PRIVATE).getString("announcement-text", "Elektrik malzemelerinde toptan satış ve projenize özel teklif \u03df"));

        root.addView(topBar(), linear(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(ORANGE)); root.addView(progress, linear(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
        FrameLayout content = new FrameLayout(this);
        web = new WebView(this);
        content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The catalog receives four callbacks: navigate through load, force the WebView through
        // openWeb, hand a link to another app through openExternal, and replace the ticker text
        // through updateOffer.
        catalogView = new NativeCatalogView(this, this::load, this::openWeb, this::openExternal, this::updateOffer);
        content.addView(catalogView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay is added after the WebView and catalog in the same FrameLayout, so when
        // visible it draws over both.
        error = new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setGravity(Gravity.CENTER);
        error.setPadding(dp(32), 0, dp(32), 0); error.setBackgroundColor(Color.WHITE);
        TextView title = label("Bağlantı kurulamadı", 22); title.setTypeface(null, Typeface.BOLD); error.addView(title);
        TextView message = label("İnternet bağlantınızı kontrol edip yeniden deneyin. İşleminiz tamamlanmış olabilir; ödeme veya siparişi tekrar göndermeden durumunu kontrol edin.", 14);
        message.setGravity(Gravity.CENTER); message.setPadding(0, dp(16), 0, dp(22)); error.addView(message);
        Button retry = new Button(this); retry.setText("Tekrar dene");
        GradientDrawable retryShape = new GradientDrawable(); retryShape.setColor(NAVY); retry.setBackground(retryShape);
        // Retry goes through load, not openWeb, so a retryUrl the catalog handles reopens
        // natively.
        retry.setTextColor(Color.WHITE); retry.setMinHeight(dp(48)); retry.setOnClickListener(view -> load(retryUrl)); error.addView(retry);
        // Height 0 with weight 1 lets the content frame fill all space left between the progress
        // line and the bottom bar.
        error.setVisibility(View.GONE); content.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this); bar.setPadding(dp(3), dp(6), dp(3), dp(6)); bar.setElevation(dp(8)); bar.setBackgroundColor(Color.WHITE);
        String[] labels = {"Ana sayfa", "Kategoriler", "Teklif listem", "Hesabım", "Destek"};
        int[] icons = {R.drawable.nav_home, R.drawable.nav_categories, R.drawable.nav_quote, R.drawable.nav_account, R.drawable.nav_support};
        // Each tab is a label with a 24dp icon drawn above the text. mutate gives every tab its
        // own drawable, so the tinting in markTabs does not leak into other users of the same
        // resource.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = label(labels[i], 11);
            Drawable icon = getDrawable(icons[i]).mutate(); icon.setBounds(0,0,dp(24),dp(24)); tabs[i].setCompoundDrawables(null, icon, null, null);
            tabs[i].setCompoundDrawablePadding(dp(4)); tabs[i].setGravity(Gravity.CENTER); tabs[i].setMinHeight(dp(56)); tabs[i].setContentDescription(labels[i]);
            // The index is copied into a final local because the click lambda cannot capture the
            // changing loop variable.
            final int index = i; tabs[i].setOnClickListener(view -> load("https://store.example" + PATHS[index]));
            bar.addView(tabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // setupWeb must run before the first load so the WebView clients and settings are in place
        // when a page starts.
        root.addView(bar); setContentView(root); enterFullscreen(); setupWeb();
        // Built after the view tree and setupWeb, so load and openWeb null-check it. Its callbacks
        // are: the navigator; a test for whether the catalog is showing; a badge updater that
        // clamps the count (150 shows "99+", 0 hides the badge); the content frame as host; and an
        // image loader delegating to catalogView at size 88.
        announcements = new ProductAnnouncements(this, this::load,
            () -> catalogView.getVisibility() == View.VISIBLE,
            count -> { notificationBadge.setText(count > 99 ? "99+" : String.valueOf(count));
                notificationBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE); },
            content,
            (url, name) -> catalogView.image(url, name, 88));
        // Restore order: a saved native_url, written when the catalog was visible, reopens the
        // catalog. Otherwise a restored WebView state is shown directly, bypassing openWeb so the
        // restored back stack survives. Failing both, the store root loads.
        if (saved != null && saved.getString("native_url") != null) load(saved.getString("native_url"));
        else if (saved != null && web.restoreState(saved) != null) { catalogView.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); markTabs(web.getUrl()); }
        else load("https://store.example");
        // From Android 13 the back gesture reaches goBack through the dispatcher; older versions
        // come through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    /**
     * Builds the logo, which takes the remaining width, followed by four 48dp actions: discounted
     * products, account, notifications with a count badge, and an overflow menu.
     */
    private LinearLayout topBar() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),0,dp(8),0); bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(dp(2)); bar.setContentDescription("Uygulama üst barı");
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.site_logo); logo.setScaleType(ImageView.ScaleType.MATRIX);
        logo.setContentDescription("Örnek Mağaza ana sayfa"); logo.setOnClickListener(view -> load("https://store.example"));
        bar.addView(logo, new LinearLayout.LayoutParams(0, dp(42), 1));
        // The matrix is recomputed on every layout, because the logo box size is only known after
        // layout.
        logo.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Drawable drawable = logo.getDrawable();
            int boxWidth = right - left, boxHeight = bottom - top;
            // Horizontal scale may be up to 1.3x the vertical one
            float scale = Math.min((float) boxWidth / drawable.getIntrinsicWidth(), (float) boxHeight / drawable.getIntrinsicHeight() * 1.3f);
            // Example: a 200x42 box and a 400x60 drawable give a width ratio of 0.5 and a height
            // ratio of 0.7*1.3=0.91, so scale is 0.5. The vertical scale is about 0.385, the drawn
            // height about 23.1, and the translation (42-23.1)/2, about 9.5px, centers it
            // vertically.
            float scaledHeight = drawable.getIntrinsicHeight() * (scale / 1.3f);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale / 1.3f);
            matrix.postTranslate(0, (boxHeight - scaledHeight) / 2f);
            logo.setImageMatrix(matrix);
            // The clip trims one pixel from each edge. Math.max keeps right and bottom at least 1
            // when the box has no size.
            logo.setClipBounds(new Rect(1, 1, Math.max(1, boxWidth - 1), Math.max(1, boxHeight - 1)));
        });
        bar.addView(topAction(R.drawable.nav_campaign, "Fiyatı düşen ürünler", () -> load("https://store.example/urunler?discounted=1")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(topAction(R.drawable.nav_account, "Hesabım", () -> load("https://store.example/musteri/panel")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        FrameLayout notifications = new FrameLayout(this);
        // The frame stacks the notification action with the badge pinned to its top-end corner.
        notifications.addView(topAction(R.drawable.nav_notifications, "Bildirimler", () -> load("https://store.example/bildirimler")), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        notificationBadge = label("", 10); notificationBadge.setGravity(Gravity.CENTER); notificationBadge.setTextColor(Color.WHITE);
        GradientDrawable badge = new GradientDrawable(); badge.setColor(ORANGE); notificationBadge.setBackground(badge); notificationBadge.setVisibility(View.GONE);
        // The badge is hidden from accessibility services, so the count is not read as a separate
        // element.
        notificationBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        notifications.addView(notificationBadge, new FrameLayout.LayoutParams(dp(22), dp(18), Gravity.END | Gravity.TOP));
        bar.addView(notifications, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The no-op action is replaced on the next line by a listener that builds a popup menu
        // anchored on the icon. One item opens announcement settings and the other forces an
        // update check.
        ImageView more = topAction(R.drawable.nav_more, "Uygulama menüsü", () -> {});
        more.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(this, view);
            menu.getMenu().add("Çerez ve bildirim tercihleri")
                .setOnMenuItemClickListener(item -> { announcements.settings(); return true; });
            menu.getMenu().add("Güncellemeleri kontrol et")
                .setOnMenuItemClickListener(item -> { updates.check(true); return true; });
            menu.show();
        });
        bar.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return bar;
    }

    /**
     * Gives 48dp icon buttons: 12dp padding on each side leaves 24dp for the navy-tinted icon, and
     * the description is read by screen readers.
     */
    private ImageView topAction(int icon, String description, Runnable action) {
        ImageView image = new ImageView(this); image.setImageResource(icon); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageTintList(ColorStateList.valueOf(NAVY)); image.setPadding(dp(12), dp(12), dp(12), dp(12));
        image.setContentDescription(description); image.setBackgroundColor(Color.WHITE); image.setOnClickListener(view -> action.run());
        return image;
    }

    /**
     * Trims and persists the text, then hides the ticker when it is empty. With touch exploration
     * on, the text appears once and stays unselected, so it does not scroll. Otherwise it is
     * doubled with an eight-space gap and selected so the marquee loops seamlessly; "A" becomes "A
     * A".
     */
    private void updateOffer(String announcement) {
        announcement = announcement.trim();
        getPreferences(MODE_PRIVATE).edit().putString("announcement-text", announcement).apply();
        offer.setVisibility(announcement.isEmpty() ? View.GONE : View.VISIBLE); offer.setContentDescription(announcement);
        AccessibilityManager accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // A missing accessibility service is treated as exploration being off.
        boolean explorationEnabled = accessibility != null && accessibility.isTouchExplorationEnabled();
        offer.setText(explorationEnabled ? announcement : announcement + "        " + announcement);
        offer.setSelected(!explorationEnabled);
    }

    /**
     * On R and later the window draws behind the system bars and hides them, and a swipe shows
     * them briefly. Older versions use the immersive-sticky flag set. onWindowFocusChanged calls
     * this again whenever focus returns, because dialogs or swipes can bring the bars back.
     */
    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); controller.hide(WindowInsets.Type.systemBars()); }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) enterFullscreen(); }

    private LinearLayout.LayoutParams linear(int width, int height) { return new LinearLayout.LayoutParams(width, height); }
    /**
     * Converts dp to pixels with rounding; 48 at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(NAVY); return view; }
    /**
     * Central navigation entry point; URLs NavigationPolicy.internal rejects are dropped silently.
     * URLs the catalog handles hide the web, error and progress views and show the catalog.
     * homeChanged gets true only for a null, empty or "/" path. Every other URL goes through
     * openWeb.
     */
    private void load(String url) {
        if (!NavigationPolicy.internal(url)) return;
        if (NativeCatalogView.handles(url)) {
            web.setVisibility(View.GONE); error.setVisibility(View.GONE); progress.setVisibility(View.GONE);
            catalogView.setVisibility(View.VISIBLE); catalogView.show(url); markTabs(url);
            if (announcements != null) { String path = Uri.parse(url).getPath(); announcements.homeChanged(path == null || path.isEmpty() || "/".equals(path)); }
        }
        else openWeb(url);
    }

    /**
     * Forces the WebView even for URLs the catalog could handle; the catalog uses this through its
     * callback. It stops the catalog, records retryUrl and flags the history reset, so each page
     * opened here starts with an empty web back stack.
     */
    private void openWeb(String url) {
        if (!NavigationPolicy.internal(url)) return;
        if (announcements != null) announcements.homeChanged(false);
        catalogView.stop(); catalogView.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
        retryUrl = url; resetWebHistory = true; error.setVisibility(View.GONE); web.loadUrl(url); markTabs(url);
    }
    /**
     * Back order: a visible catalog uses its own back, or asks to confirm exit when it has none. A
     * visible error overlay is hidden and the catalog's current URL is reloaded. Otherwise web
     * history is used, and once that runs out the catalog URL is reloaded, so the app is never
     * left straight from a web page.
     */
    private void goBack() {
        if (catalogView.getVisibility() == View.VISIBLE) {
            if (catalogView.back()) markTabs(catalogView.currentUrl());
            else new AlertDialog.Builder(this).setMessage("Uygulamadan çıkılsın mı?")
                .setPositiveButton("Çık", (dialog, which) -> finish()).setNegativeButton("Kal", null).show();
        } else if (error.getVisibility() == View.VISIBLE) { error.setVisibility(View.GONE); load(catalogView.currentUrl()); }
        else if (web.canGoBack()) web.goBack(); else load(catalogView.currentUrl());
    }
    @Override public void onBackPressed() { goBack(); }
    private void markTabs(String url) {
        if (url == null) return; String path = Uri.parse(url).getPath(); if (path == null || path.isEmpty()) path = "/";
        int active = "/".equals(path) || path.startsWith("/urun") ? 0 : path.startsWith("/kategori") ? 1
            : path.startsWith("/teklif-listem") ? 2 : path.startsWith("/musteri") ? 3 : path.startsWith("/iletisim") ? 4 : -1;
        for (int i = 0; i < tabs.length; i++) {
            // Index 1 of getCompoundDrawables is the top icon set in onCreate; the mutate there
            // keeps this tint per tab.
            tabs[i].setTextColor(i == active ? ORANGE : NAVY); tabs[i].getCompoundDrawables()[1].setTint(i == active ? ORANGE : NAVY);
            GradientDrawable background = new GradientDrawable(); background.setColor(i == active ? Color.rgb(255, 244, 229) : Color.WHITE); background.setCornerRadius(0);
            tabs[i].setBackground(background);
        }
    }

    /**
     * Returns true when the WebView must not load the URL itself. The preferences path is checked
     * first, so it opens the native settings and never reaches the page. Catalog URLs go to load,
     * and other internal URLs return false for the WebView to load. Any other URL is consumed:
     * opened in another app if NavigationPolicy.external allows it, otherwise blocked with a
     * toast.
     */
    private boolean route(String url) {
        if (NavigationPolicy.internal(url) && "/__app_preferences".equals(Uri.parse(url).getPath())) {
            announcements.settings();
            return true;
        }
        if (NativeCatalogView.handles(url)) { load(url); return true; }
        if (NavigationPolicy.internal(url)) return false;
        if (NavigationPolicy.external(url)) try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Bu bağlantıyı açacak uygulama bulunamadı.", Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, "Bu bağlantı güvenlik nedeniyle açılmadı.", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Used by the catalog to hand file or outside links to another app. URLs
     * NavigationPolicy.external rejects are ignored, and a missing handler app yields a toast.
     */
    private void openExternal(String url) {
        if (!NavigationPolicy.external(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Bu dosyayı açacak uygulama bulunamadı.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs only for a visible WebView on an internal URL once announcements exists. The script
     * closes the page's own cookie dialog and redirects its open clicks and form submits to
     * "/__app_preferences", which route turns into native settings. The window flag keeps
     * listeners from stacking on one document, since this runs on every onPageFinished. The
     * capture phase lets them fire before the page's handlers.
     */
    private void prepareWebPreferences(WebView view, String url) {
        if (view.getVisibility() != View.VISIBLE || !NavigationPolicy.internal(url) || announcements == null) return;
        announcements.webPreferences(view);
        view.evaluateJavascript("(function(){var d=document.getElementById('cookie-preferences');if(d&&d.open)d.close();"
            + "if(window.__hanAppPreferences)return;window.__hanAppPreferences=true;"
            + "document.addEventListener('click',function(e){if(e.target.closest('[data-cookie-preferences]')){e.preventDefault();e.stopImmediatePropagation();location.href='/__app_preferences';}},true);"
            + "document.addEventListener('submit',function(e){if(e.target.closest('#cookie-preferences')){e.preventDefault();location.href='/__app_preferences';}},true);})()", null);
        // A URL ending with this fragment opens the native settings straight away.
        if (url.endsWith("#vitrin-footer-cerez")) announcements.settings();
    }

    /**
     * JavaScript and DOM storage are enabled for the storefront; file and content access are off
     * and mixed content is blocked. Multiple windows are enabled so user-initiated popups reach
     * onCreateWindow, while scripts cannot open windows on their own. Third-party cookies are
     * refused.
     */
    private void setupWeb() {
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUserAgentString(settings.getUserAgentString() + " HanElektro/0.2.32 Android HanAnnouncements/1 HanAppHeader/1");
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            // Internal GET requests for two fixed paths are answered from the app's bundled assets
            // with no-store caching. If the asset cannot be opened, an empty 500 is returned
            // instead of falling back to the network. All other requests return null and load
            // normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (!NavigationPolicy.internal(request.getUrl().toString())
                    || !"GET".equals(request.getMethod())) return null;
                String path = request.getUrl().getPath(), asset = null, type = null;
                if ("/js/quote-product-picker.js".equals(path)) {
                    asset = "quote-product-picker.js"; type = "application/javascript";
                }
                if ("/css/quote-product-picker.css".equals(path)) {
                    asset = "quote-product-picker.css"; type = "text/css";
                }
                if (asset == null) return null;
                try {
                    return new WebResourceResponse(type, "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        getAssets().open(asset));
                } catch (IOException error) {
                    return new WebResourceResponse("text/plain", "UTF-8", 500, "Asset unavailable",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            }
            // Only main-frame navigations are routed; subframe loads always proceed. Returning
            // true cancels the WebView's own load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return request.isForMainFrame() && route(request.getUrl().toString()); }
            // Keeps retryUrl on the latest internal page, including link clicks and redirects.
            // Progress shows only while the WebView is the visible surface.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if (NavigationPolicy.internal(url)) retryUrl = url; if (web.getVisibility() == View.VISIBLE) progress.setVisibility(View.VISIBLE); }
            // Applies the page tweaks as soon as content is visible; they run again at finish,
            // where the stylesheet's id check skips a second copy.
            @Override public void onPageCommitVisible(WebView view, String url) { prepareStorefrontPage(view, url); }
            // The history reset flagged by openWeb runs once, when that load finishes on the
            // visible WebView. Cookies are flushed to storage after every page.
            @Override public void onPageFinished(WebView view, String url) {
                if (web.getVisibility() == View.VISIBLE) {
                    progress.setVisibility(View.GONE); markTabs(url);
                    if (resetWebHistory) { web.clearHistory(); resetWebHistory = false; }
                }
                CookieManager.getInstance().flush(); prepareStorefrontPage(view, url); prepareWebPreferences(view, url);
            }
            // Only a main-frame failure for the URL in retryUrl shows the overlay, so failed
            // subresources or superseded loads do not cover the page. HTTP errors count only at
            // status 500 and above; 4xx pages render as they come.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webError) { if (request.isForMainFrame() && request.getUrl().toString().equals(retryUrl)) showError(); }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && request.getUrl().toString().equals(retryUrl) && response.getStatusCode() >= 500) showError(); }
            // Every SSL error cancels the request; the overlay appears only when the failing URL
            // is the page currently shown.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) { handler.cancel(); if (sslError.getUrl().equals(view.getUrl())) showError(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            // Any earlier callback is answered with null first, so the WebView is never left
            // waiting. The document picker allows any type, narrowed to the page's accept types
            // when the first one is not blank, and allows multiple picks for MODE_OPEN_MULTIPLE.
            // Returning true tells the WebView the app owns the callback.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                String[] types = params.getAcceptTypes();
                if (types.length > 0 && !types[0].trim().isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try { startActivityForResult(intent, 10); }
                catch (ActivityNotFoundException error) { fileCallback.onReceiveValue(null); fileCallback = null; }
                return true;
            }
            // Popups without a user gesture are refused. The temporary view catches the popup's
            // first navigation, passes it to route, and calls load when route returns false for an
            // internal web page. It then destroys itself, so the popup never shows.
            @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message resultMsg) {
                if (!gesture) return false;
                // Throwaway view that only captures the popup's target URL
                WebView temporary = new WebView(MainActivity.this);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if (!route(url)) load(url);
                        view.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(temporary);
                // Sending the message completes the transport, and the WebView starts the popup
                // load inside the temporary view.
                resultMsg.sendToTarget();
                return true;
            }
        });
        // URLs NavigationPolicy.owned rejects are treated as navigation through route. Otherwise
        // the URL, its cookies and the user agent are kept so the background download can repeat
        // the session. The user then picks a destination with a guessed file name under request
        // code 11.
        web.setDownloadListener((url, agent, disposition, mimeType, length) -> {
            if (!NavigationPolicy.owned(url)) { route(url); return; }
            downloadUrl = url; downloadCookies = CookieManager.getInstance().getCookie(url); downloadAgent = agent;
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType == null ? "application/octet-stream" : mimeType)
                .putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(url, disposition, mimeType));
            try { startActivityForResult(save, 11); }
            catch (ActivityNotFoundException error) {
                Toast.makeText(this, "Dosya kaydetme uygulaması bulunamadı.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Internal pages only. The first script removes breadcrumb, quick-access sidebar and FAQ link
     * blocks, and collapses static page layouts to one column.
     */
    private void prepareStorefrontPage(WebView view, String url) {
        if (!NavigationPolicy.internal(url)) return;
        view.evaluateJavascript("(function(){document.querySelectorAll('.storefront-breadcrumb-wrap,.static-page-side[aria-label=\"Hızlı erişim\"],.faq-quick-links').forEach(function(e){e.remove();});"
            + "document.querySelectorAll('.static-page-layout').forEach(function(e){e.style.gridTemplateColumns='minmax(0,1fr)';});})()", null);
        // The style id check makes repeat runs on one document a no-op. The !important flags
        // override the site's rules, and for a repeated selector the later rule wins;
        // quote-panel-head padding, for example, ends as 8px 10px.
        view.evaluateJavascript("(function(){if(document.getElementById('han-app-compact-commerce'))return;var style=document.createElement('style');style.id='han-app-compact-commerce';style.textContent="
            + "'.electro-storefront .commerce-steps{gap:5px!important;margin-bottom:12px!important}"
            + ".electro-storefront .commerce-steps>a,.electro-storefront .commerce-step-final{flex-direction:row!important;justify-content:center;gap:5px!important;padding:6px 5px!important;min-height:44px;box-sizing:border-box;font-size:11px!important;line-height:1.3!important}"
            + ".electro-storefront .commerce-steps>a>span,.electro-storefront .commerce-step-final>span{flex:0 0 22px!important;width:22px!important;height:22px!important;font-size:11px!important;border-radius:0!important}"
            + ".electro-storefront .quote-quick-toolbar{flex-direction:row!important;align-items:center!important;padding:10px!important;gap:10px!important;margin-bottom:12px!important;border-radius:0!important}"
            + ".quote-quick-toolbar>div{flex:1;min-width:0}"
            + ".quote-quick-toolbar strong{font-size:13px!important;line-height:1.4}"
            + ".quote-quick-toolbar p{font-size:12px!important;line-height:1.4!important;margin:4px 0 0!important}"
            + ".quote-quick-toolbar>[data-quote-picker-open]{flex:0 0 110px;max-width:42%;min-height:44px!important;padding:8px!important;font-size:12px!important;white-space:normal!important;border-radius:0!important}"
            + ".electro-storefront .quote-panel-head{display:grid!important;grid-template-columns:minmax(0,1fr) auto;padding:10px!important;gap:8px!important}"
            + ".quote-page-shell .quote-panel-head>.d-flex{width:auto!important;max-width:180px;justify-content:flex-end}"
            + ".quote-page-shell .quote-panel-head [data-quote-picker-open]{min-height:44px!important;padding:8px!important;font-size:12px!important;white-space:normal!important}"
            + ".quote-panel-head .eyebrow{display:none!important}"
            + ".electro-storefront .quote-panel-head{padding:8px 10px!important;gap:6px!important;align-items:center}"
            + ".quote-page-shell .quote-panel-head>.d-flex{max-width:none!important;gap:6px!important;flex-wrap:nowrap!important}"
            + ".quote-page-shell .quote-panel-head .btn{width:auto!important;min-height:44px!important;padding:6px 8px!important;font-size:11px!important;white-space:nowrap!important}"
            + ".quote-panel-head .quote-page-title{font-size:15px!important;line-height:1.3!important}"
            + ".customer-login-page{margin-bottom:20px!important}"
            + ".customer-login-page .col-md-8>.border{padding:16px!important;border-radius:0!important}"
            + ".customer-login-page .col-md-8>.border>.text-center{margin-bottom:16px!important}"
            + ".customer-login-page .text-center>.width-80{width:44px!important;height:44px!important;font-size:22px!important;margin-bottom:8px!important;border-radius:0!important}"
            + ".customer-login-page h1{font-size:24px!important;line-height:1.25!important;margin-bottom:6px!important}"
            + ".customer-login-page .text-center>p{font-size:12px!important;line-height:1.5!important}"
            + ".customer-login-page .form-group{margin-bottom:12px!important}"
            + ".customer-login-page .form-label{font-size:12px!important;margin-bottom:5px!important}"
            + ".customer-login-page .form-control{height:44px!important;min-height:44px!important;padding:10px 12px!important;font-size:13px!important;border-radius:0!important}"
            + ".customer-login-page .input-group-append .btn{min-height:44px!important;padding:8px 12px!important;font-size:12px!important}"
            + ".customer-login-page form>.btn{min-height:44px!important;padding:10px 12px!important;font-size:13px!important;line-height:1.5!important;border-radius:0!important}"
            + ".customer-login-page form>.custom-checkbox{margin-bottom:12px!important;font-size:12px!important}"
            + ".customer-login-page form>.mb-3{margin-bottom:8px!important}"
            + ".customer-login-page .border-top{margin-top:16px!important;padding-top:12px!important}"
            + ".customer-login-page .border-top p{font-size:12px!important;line-height:1.5!important}"
            + ".price-lists-page{padding:16px 0!important}"
            + ".electro-storefront .price-lists-hero{padding:12px!important;gap:10px!important;margin-bottom:12px!important;border-radius:0!important}"
            + ".price-lists-hero .eyebrow{font-size:10px!important;letter-spacing:.5px!important}"
            + ".price-lists-hero h1{font-size:20px!important;line-height:1.3!important;margin:6px 0!important}"
            + ".price-lists-hero p{font-size:12px!important;line-height:1.5!important;margin:0!important}"
            + ".electro-storefront .price-list-search{min-width:0!important;width:100%;margin:0!important}"
            + ".price-list-search label{font-size:11px!important;margin-bottom:4px!important}"
            + ".price-list-search input{height:44px!important;min-height:44px!important;font-size:13px!important;border-radius:0!important}"
            + ".price-list-brand-grid{grid-template-columns:minmax(0,1fr)!important;gap:12px!important}"
            + ".electro-storefront .price-list-brand-card{display:grid!important;grid-template-columns:64px minmax(0,1fr);gap:8px 12px!important;padding:12px!important;border-radius:0!important}"
            + ".electro-storefront .price-list-brand-card[hidden]{display:none!important}"
            + ".electro-storefront .price-list-brand-logo{grid-column:1;grid-row:1 / 3;width:64px;height:64px!important;margin:0!important;align-self:center;border-radius:0!important}"
            + ".electro-storefront .price-list-brand-logo img{max-width:56px!important;max-height:56px!important}"
            + ".price-list-brand-copy{grid-column:2;grid-row:1;min-width:0}"
            + ".electro-storefront .price-list-brand-copy strong{font-size:14px!important;margin-bottom:2px!important}"
            + ".price-list-brand-copy span{font-size:12px!important;line-height:1.4!important}"
            + ".price-list-brand-description{grid-column:1 / -1;grid-row:3;font-size:12px!important;line-height:1.5!important;margin:0!important}"
            + ".electro-storefront .price-list-brand-card>.btn{grid-column:2;grid-row:2;justify-self:start;min-height:44px!important;margin:0!important;padding:10px 14px!important;font-size:12px!important;line-height:1.5!important;border-radius:0!important}"
            + "';"
            + "document.head.appendChild(style);})()", null);
        // Shortens the quote panel's add and clear button labels and gives the clear button an
        // aria-label; reruns just set the same text.
        view.evaluateJavascript("(function(){var add=document.querySelector('.quote-panel-head [data-quote-picker-open]');"
            + "if(add)add.textContent='Ürün ekle';var clear=document.querySelector('.quote-panel-head form button[type=submit]');"
            + "if(clear){clear.textContent='Temizle';clear.setAttribute('aria-label','Ürün listesini temizle');}})()", null);
        // On the contact page the heading text becomes a logo image, copied from the page logo or
        // a fixed path. A heading that already holds an image is skipped, so reruns change
        // nothing.
        if ("/iletisim".equals(Uri.parse(url).getPath())) {
            view.evaluateJavascript("(function(){var title=document.querySelector('.contact-page h1');if(!title||title.querySelector('img'))return;"
                + "var source=document.querySelector('.electro-logo-img');var logo=document.createElement('img');"
                + "logo.src=source?source.src:'/images/han-elektro-logo-orange.png';logo.alt=title.textContent.trim()||'Örnek Mağaza';"
                + "logo.style.cssText='display:block;width:100%;max-width:360px;height:auto;max-height:110px;object-fit:contain;object-position:left center';"
                + "title.textContent='';title.style.marginTop='16px';title.appendChild(logo);})()", null);
        }
    }
    /**
     * Ignored while the catalog is showing, so late web failures cannot cover native content.
     */
    private void showError() { if (web.getVisibility() != View.VISIBLE) return; progress.setVisibility(View.GONE); error.setVisibility(View.VISIBLE); }

    /**
     * Code 10 passes the picker result through parseResult, which yields null on cancel, then
     * clears the callback. Code 11 starts saveDownload only for an OK result that carries a
     * destination URI.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 10 && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, result));
            fileCallback = null;
        }
        if (requestCode == 11 && resultCode == RESULT_OK && result != null && result.getData() != null)
            saveDownload(result.getData());
    }

    private void saveDownload(Uri destination) {
        // Fields are copied to finals before the thread starts, so a new download event cannot
        // change this transfer midway.
        final String source = downloadUrl, cookies = downloadCookies, agent = downloadAgent;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                if (!NavigationPolicy.owned(source)) throw new IllegalArgumentException();
                connection = (HttpURLConnection) new URL(source).openConnection();
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
                // Connect and read time out after 15 and 30 seconds.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                connection.setRequestProperty("User-Agent", agent);
                // A missing content type or an HTML reply, such as a login page served in place of
                // the file, counts as failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentType() == null
                    || connection.getContentType().contains("text/html")) throw new IOException();
                try (InputStream input = connection.getInputStream();
                     OutputStream output = getContentResolver().openOutputStream(destination)) {
                    if (output == null) throw new IOException();
                    byte[] buffer = new byte[16 * 1024]; long total = 0; int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The check comes before the write, so the chunk that would pass
                        // 134,217,728 bytes is never written and the transfer aborts.
                        if (total > 128L * 1024 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                }
                runOnUiThread(() -> Toast.makeText(this, "Dosya kaydedildi.", Toast.LENGTH_LONG).show());
            } catch (Exception error) {
                try {
                    // On any failure the created document is deleted, so no partial or empty file
                    // remains; a failed delete is ignored.
                    DocumentsContract.deleteDocument(getContentResolver(), destination);
                } catch (Exception ignored) {}
                runOnUiThread(() -> Toast.makeText(this, "Dosya indirilemedi. Oturumunuzu kontrol edin; POST ile oluşturulan PDF'ler bu sürümde desteklenmiyor.", Toast.LENGTH_LONG).show());
            } finally { if (connection != null) connection.disconnect(); }
        }, "han-download").start();
    }

    /**
     * Saves one surface only: the catalog URL under native_url, or the WebView state. onCreate
     * checks native_url first.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        if (catalogView.getVisibility() == View.VISIBLE) out.putString("native_url", catalogView.currentUrl());
        else web.saveState(out); super.onSaveInstanceState(out);
    }
    /**
     * Helpers stop before cookies are flushed and the WebView is paused; super.onPause runs last,
     * mirroring onResume, which calls super first.
     */
    @Override protected void onPause() {
        if (catalogView != null) catalogView.hostResumed(false);
        if (updates != null) updates.pause();
        if (announcements != null) announcements.stop();
        CookieManager.getInstance().flush(); web.onPause(); super.onPause();
    }
    @Override protected void onResume() {
        super.onResume(); if (web != null) web.onResume();
        // On return the catalog resumes and reloads itself if refreshIfStale decides its content
        // is old.
        if (catalogView != null) { catalogView.hostResumed(true); catalogView.refreshIfStale(); }
        if (announcements != null) announcements.start();
        if (updates != null) updates.resume(true);
    }
    /**
     * A pending file chooser is answered with null so the WebView is not left waiting, then the
     * helpers and the WebView are destroyed.
     */
    @Override protected void onDestroy() {
        if (updates != null) updates.destroy();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        announcements.destroy(); catalogView.destroy(); web.destroy(); super.onDestroy();
    }
}
