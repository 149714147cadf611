/*
 * Renders the store catalogue as native Android views instead of a web page, for the URLs that
 * handles() accepts: home, listing, search, category overview and category pages. show() records
 * history, puts up a spinner, and either reuses a catalogue JSON younger than a minute or fetches
 * a new one; render() then picks the screen by path and builds it from the catalogue. Product
 * grids, images and the catalogue are all fetched on one three-thread pool, and each task captures
 * the volatile generation counter so results arriving after a newer show() or stop() are dropped.
 * Leaving the screen goes through the navigate, openWeb and external consumers, and the host
 * drives hostResumed, refreshIfStale, back and destroy.
 */
package tr.com.lanlavik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A FrameLayout whose only child is the ScrollView that reset() rebuilds for every screen, so any
 * view reference held across a show() points into a discarded tree.
 */
final class NativeCatalogView extends FrameLayout {
    private static final int NAVY = Color.rgb(23, 60, 80);
    private static final int ORANGE = Color.rgb(245, 138, 0);
    private static final int MUTED = Color.rgb(105, 121, 133);
    /**
     * Column count for the home product grid and the category grid rows; card() also treats a grid
     * with this many columns as dense and shrinks its text and image.
     */
    private static final int HOME_COLUMNS = 3;
    private final Activity activity;
    /**
     * Shared by catalogue requests, product page requests and image downloads, so a slow image can
     * delay a page request; destroy() shuts it down with shutdownNow.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private final Consumer<String> navigate;
    private final Consumer<String> openWeb;
    private final Consumer<String> external;
    /**
     * Bounded by decoded bitmap bytes rather than entry count: at four bytes per pixel an 800 by
     * 800 bitmap weighs 2,560,000 bytes, so only four of those fit in the 12,582,912-byte budget.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Last element is the URL on screen; show() appends without consecutive duplicates and drops
     * the oldest entry past 40, and back() pops from the end.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private JSONObject catalog;
    /**
     * SystemClock.elapsedRealtime() at the last catalogue load; compared against 60,000 ms in
     * show(), refreshIfStale() and the eviction check.
     */
    private long catalogLoadedAt;
    private String currentUrl = "https://store.example";
    /**
     * Receives the catalogue's announcement_text, or a fixed default, each time a catalogue
     * arrives.
     */
    private final Consumer<String> announcementText;
    /**
     * Encoded query string of the listing being shown, built in renderProducts() and reused by
     * page() for every page and by the preview's see-all button.
     */
    private String listQuery = "";
    /**
     * Volatile because pool threads read it to decide whether their result is still wanted; every
     * show() and stop() increments it.
     */
    private volatile int generation;
    private boolean loading;
    private boolean failed;
    /**
     * Set by renderProducts() and read by page(): a preview caps the grid at 12 cards, hides the
     * total count and ends with a see-all button instead of paging.
     */
    private boolean collectionPreview;
    /**
     * Grid width used by page() and card(); 3 on the home screen, 2 elsewhere.
     */
    private int columns = 2;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout products;
    private WebView footerWeb;
    /**
     * Last value passed to hostResumed(); banner auto-play requires it to be true.
     */
    private boolean hostResumed;
    /**
     * The auto-playing banner flipper of the current home screen, or null when none is shown or it
     * was not animated.
     */
    private ViewFlipper homeSlides;

    NativeCatalogView(Activity activity, Consumer<String> navigate, Consumer<String> openWeb,
            Consumer<String> external, Consumer<String> announcementText) {
        super(activity);
        this.activity = activity;
        this.navigate = navigate;
        this.openWeb = openWeb;
        this.external = external;
        this.announcementText = announcementText;
        setBackgroundColor(Color.WHITE);
    }

    /**
     * True only for URLs NavigationPolicy.internal accepts whose path is the root, one of the
     * three listing paths, or starts with the category prefix; anything else, such as a product
     * page path, makes show() a no-op.
     */
    static boolean handles(String url) {
        if (!NavigationPolicy.internal(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        // A URL with no path, such as the bare origin, counts as the home screen.
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return "/".equals(path)
                || "/urunler".equals(path)
                || "/arama".equals(path)
                || "/kategoriler".equals(path)
                || path.startsWith("/kategori/");
    }

    String currentUrl() { return currentUrl; }
    /**
     * True from show() or page() until the catalogue or page response has been rendered or has
     * failed.
     */
    boolean isLoading() { return loading; }
    boolean hasError() { return failed; }

    boolean back() {
        // At least two entries are needed because the last one is the screen already shown.
        if (history.size() < 2) {
            return false;
        }
        history.removeLast();
        // Shown with remember false so the previous URL is not appended again.
        show(history.peekLast(), false);
        return true;
    }

    void show(String url) {
        show(url, true);
    }

    void retry() {
        // Dropping the catalogue makes show() fetch it again even when the old copy is under a
        // minute old.
        catalog = null;
        show(currentUrl, false);
    }

    /** Reloads the catalogue when it is visible, idle and older than a minute. */
    void refreshIfStale() {
        if (catalog != null && !loading && getVisibility() == View.VISIBLE
                && SystemClock.elapsedRealtime() - catalogLoadedAt > 60_000L) {
            // Clearing the catalogue forces show() past its cached branch into a new request.
            catalog = null;
            show(currentUrl, false);
        }
    }

    void stop() {
        // Incrementing the counter makes every pending request and image task see a mismatch and
        // discard its result.
        generation++;
        loading = false;
        if (homeSlides != null) {
            homeSlides.stopFlipping();
        }
    }

    void hostResumed(boolean resumed) {
        hostResumed = resumed;
        updateBannerPlayback();
    }

    /**
     * The flipper auto-advances only while the host is resumed, this view is actually shown on
     * screen and touch exploration is off; in every other case it is stopped.
     */
    private void updateBannerPlayback() {
        if (homeSlides == null) {
            return;
        }
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Activity.ACCESSIBILITY_SERVICE);
        boolean touchExplorationEnabled = manager != null && manager.isTouchExplorationEnabled();
        if (hostResumed && isShown() && !touchExplorationEnabled) {
            homeSlides.startFlipping();
        } else {
            homeSlides.stopFlipping();
        }
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown() can change with visibility, so playback is reconsidered on every visibility
        // change.
        updateBannerPlayback();
    }

    /**
     * Final teardown: after shutdownNow the pool accepts no more tasks, so the view is not meant
     * to be shown again afterwards.
     */
    void destroy() {
        stop();
        if (footerWeb != null) {
            footerWeb.destroy();
        }
        network.shutdownNow();
        imageCache.evictAll();
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with rounding; at density 2.75, dp(16) is
        // 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Flat rectangle with a one-pixel-wide light grey border (scaled by density), used behind
     * buttons, tiles, cards and the search field.
     */
    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(0);
        drawable.setStroke(dp(1), Color.rgb(225, 232, 237));
        return drawable;
    }

    /**
     * Orange filled button at least 48dp tall; several callers then override its colours, size or
     * padding.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setBackground(background(ORANGE));
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Appends a bold heading to body, so reset() must have run first.
     */
    private void section(String title) {
        TextView header = text(title, 21, NAVY);
        header.setTypeface(null, Typeface.BOLD);
        header.setPadding(0, dp(18), 0, dp(12));
        body.addView(header);
    }

    /**
     * Stops the flipper and destroys the footer WebView before dropping the views so neither keeps
     * running detached, then installs a fresh ScrollView and padded body column.
     */
    private void reset() {
        if (homeSlides != null) {
            homeSlides.stopFlipping();
            homeSlides = null;
        }
        if (footerWeb != null) {
            footerWeb.destroy();
            footerWeb = null;
        }
        removeAllViews();
        scroll = new ScrollView(activity);
        body = column();
        body.setClipToPadding(false);
        body.setPadding(dp(16), dp(16), dp(16), dp(20));
        scroll.addView(body);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the whole screen with a heading, an explanation and a retry button running the
     * given action.
     */
    private void message(String title, String detail, Runnable retry) {
        reset();
        section(title);
        TextView explanation = text(detail, 15, MUTED);
        explanation.setPadding(0, 0, 0, dp(20));
        body.addView(explanation);
        body.addView(button("Yeniden dene", retry));
    }

    /**
     * Silently ignores unhandled URLs. The generation bump here invalidates every request and
     * image load started for the previous screen before anything new is requested.
     */
    private void show(String url, boolean remember) {
        if (!handles(url)) {
            return;
        }
        currentUrl = url;
        int wanted = generation + 1;
        generation = wanted;
        loading = true;
        failed = false;
        // Only direct navigations are recorded, and repeating the URL already on top does not add
        // an entry.
        if (remember && !url.equals(history.peekLast())) {
            if (history.size() >= 40) {
                history.removeFirst();
            }
            history.addLast(url);
        }
        // The spinner and loading text stay until render() or fail() calls reset().
        reset();
        ProgressBar spinner = new ProgressBar(activity);
        body.addView(spinner);
        body.addView(text("Katalog y\u00fckleniyor\u2026", 15, MUTED));
        // The cached catalogue is reused only if it is at most a minute old and the path is not
        // the root; the home screen always triggers a new catalogue request, while for example a
        // listing opened 30 seconds after a load renders at once.
        if (catalog != null && SystemClock.elapsedRealtime() - catalogLoadedAt <= 60_000L
                && Uri.parse(url).getPath() != null && !Uri.parse(url).getPath().isEmpty() && !"/".equals(Uri.parse(url).getPath())) {
            render(url, wanted);
            return;
        }
        // The callback runs on the UI thread and only while this show() is still the latest one.
        request("/mobil-api/v1/katalog", wanted, response -> {
            // Drop cached images once the previous catalogue has expired.
            if (SystemClock.elapsedRealtime() - catalogLoadedAt > 60_000L) {
                imageCache.evictAll();
            }
            catalog = response;
            catalogLoadedAt = SystemClock.elapsedRealtime();
            announcementText.accept(catalog.optString("announcement_text",
                    "Elektrik malzemelerinde toptan sat\u0131\u015f ve projenize \u00f6zel teklif \u03df"));
            render(url, wanted);
        });
    }

    /**
     * Rebuilds the screen from the catalogue; the generation argument is passed on so product
     * requests belong to the same show().
     */
    private void render(String url, int generation) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        reset();
        // A category_id in the query is used unless a category slug path overrides it below.
        String categoryId = uri.getQueryParameter("category_id");
        JSONObject category = null;
        // The slug after the category prefix is matched against the catalogue's categories; the
        // first match wins and supplies both the heading and the category id.
        if (path.startsWith("/kategori/")) {
            String slug = path.substring("/kategori/".length());
            for (int index = 0; index < categories().length(); index++) {
                JSONObject candidate = categories().optJSONObject(index);
                if (candidate.optString("slug").equals(slug)) {
                    category = candidate;
                    categoryId = candidate.optString("id");
                    break;
                }
            }
            // An unknown slug becomes an error screen instead of a product list, and its retry
            // drops the catalogue before retrying.
            if (category == null) {
                loading = false;
                failed = true;
                message("Kategori bulunamad\u0131", "Katalog g\u00fcncellenmi\u015f olabilir.",
                        () -> {
                            catalog = null;
                            retry();
                        });
                return;
            }
        }
        // The search row heads every screen rendered here, prefilled from the q parameter.
        search(uri);
        if ("/".equals(path)) {
            renderHome(uri, generation);
            return;
        }
        // The category overview shows the root category grid and an all-products button and stops
        // there; a category page shows its subcategories and then falls through to its product
        // list.
        if ("/kategoriler".equals(path) || category != null) {
            section(category == null ? "Kategoriler" : category.optString("name"));
            if (category == null) {
                categoryGrid();
            } else {
                subcategories(category.optString("id"));
            }
            if ("/kategoriler".equals(path)) {
                body.addView(button("T\u00fcm \u00fcr\u00fcnler", () -> navigate.accept("https://store.example/urunler")));
                loading = false;
                return;
            }
        }
        // Listing and search paths arrive here with no category, using any category_id from the
        // query.
        renderProducts(uri, category, categoryId, generation);
    }

    /**
     * Builds the home screen: brand carousel first, then the sections in the catalogue's order,
     * then the web footer.
     */
    private void renderHome(Uri uri, int generation) {
        JSONArray showcaseItems = catalog.optJSONArray("showcase_items");
        JSONArray brands = new JSONArray();
        // Only showcase items whose type is brand go into the carousel; other types are ignored
        // here.
        if (showcaseItems != null) {
            for (int index = 0; index < showcaseItems.length(); index++) {
                JSONObject item = showcaseItems.optJSONObject(index);
                if (item != null && "brand".equals(item.optString("type"))) {
                    brands.put(item);
                }
            }
        }
        if (brands.length() > 0) {
            discoveryCarousel(brands, "Marka: ");
        }
        JSONObject mobileHome = catalog.optJSONObject("mobile_home");
        // Without a section_order the home screen uses hero, categories, products; names the
        // switch below does not know are skipped.
        JSONArray order = mobileHome == null ? null : mobileHome.optJSONArray("section_order");
        if (order == null) {
            order = new JSONArray(Arrays.asList("hero", "categories", "products"));
        }
        // A products section sets loading again until its first page arrives.
        loading = false;
        for (int index = 0; index < order.length(); index++) {
            switch (order.optString(index)) {
                case "hero":
                    homeBanners();
                    break;
                case "products":
                    renderProducts(uri, null, null, generation);
                    break;
                case "categories":
                    section("Kategoriler");
                    homeCategoryTiles();
                    break;
            }
        }
        // The footer is added after all sections, so it stays last however section_order is
        // arranged.
        homeFooter();
    }

    /**
     * Embeds the site footer page in a WebView whose own navigations never load inside it; each
     * link is handed to one of the consumers instead.
     */
    private void homeFooter() {
        WebView footer = new WebView(activity);
        footerWeb = footer;
        footer.setContentDescription("Site alt bilgileri");
        footer.setVerticalScrollBarEnabled(false);
        footer.setHorizontalScrollBarEnabled(false);
        WebSettings settings = footer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Third-party cookies are refused in the footer.
        CookieManager.getInstance().setAcceptThirdPartyCookies(footer, false);
        footer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads proceed normally; only top-level navigations are redirected.
                if (!request.isForMainFrame()) return false;
                String target = request.getUrl().toString();
                Consumer<String> consumer;
                if (NavigationPolicy.internal(target)) {
                    // Internal links carrying the footer fragment go to openWeb, other internal
                    // links to navigate, and external links to external; links neither policy
                    // accepts are dropped.
                    consumer = target.contains("#vitrin-footer") ? openWeb : navigate;
                } else if (NavigationPolicy.external(target)) {
                    consumer = external;
                } else {
                    return true;
                }
                consumer.accept(target);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Only the footer page itself triggers sizing, not other pages that might load.
                if (!url.equals("https://store.example/mobil-footer")) return;
                sizeFooter(view);
                // Measured again after one and three seconds so height changes after the first
                // render are picked up.
                view.postDelayed(() -> sizeFooter(view), 1_000);
                view.postDelayed(() -> sizeFooter(view), 3_000);
            }
        });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1_700));
        layout.topMargin = dp(24);
        // Negative margins cancel body's 16dp side padding so the footer spans the full width.
        layout.setMarginStart(-dp(16));
        layout.setMarginEnd(-dp(16));
        body.addView(footer, layout);
        footer.loadUrl("https://store.example/mobil-footer");
    }

    private void sizeFooter(WebView view) {
        // Skips work for a footer that reset() has already replaced, or once the activity is gone.
        if (view != footerWeb || activity.isDestroyed()) {
            return;
        }
        // The script returns the footer element's height in CSS pixels rounded up, which is scaled
        // by density; a height of 812.4 becomes 813 and at density 2 becomes 1,626 pixels.
        view.evaluateJavascript("Math.ceil(document.getElementById('vitrin-footer').getBoundingClientRect().height)",
                value -> {
                    // The footer may have been replaced while the script ran, so the check is
                    // repeated in the callback.
                    if (view != footerWeb) {
                        return;
                    }
                    try {
                        int pixels = (int) Math.ceil(Double.parseDouble(value)
                                * getResources().getDisplayMetrics().density);
                        // Heights of zero or beyond 6,000dp are ignored; a missing element yields
                        // the text null, which fails parsing and is swallowed below.
                        if (pixels > 0 && pixels <= dp(6_000)) {
                            ViewGroup.LayoutParams layout = view.getLayoutParams();
                            layout.height = pixels;
                            view.setLayoutParams(layout);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                });
    }

    /**
     * Adds the filter tabs or heading, the filter button and an empty products column, computes
     * listQuery, then requests page 1.
     */
    private void renderProducts(Uri uri, JSONObject category, String fixedCategoryId, int generation) {
        Uri listingUri = uri;
        // A URL with an empty or root path counts as the home screen, as in render().
        boolean home = uri.getPath() == null || uri.getPath().isEmpty() || "/".equals(uri.getPath());
        // Home and category pages are collection previews with tabs; plain listings get a heading
        // and full paging.
        boolean collection = home || category != null;
        collectionPreview = collection;
        columns = home ? HOME_COLUMNS : 2;
        if (collection) {
            String[] labels = {"Yeni gelenler", "\u00c7ok satanlar", "Se\u00e7ili \u00fcr\u00fcnler"};
            // bestsellers=1 selects tab 1 and featured=1 tab 2, with bestsellers winning if both
            // are set; otherwise tab 0, the latest sort.
            int selected = "1".equals(uri.getQueryParameter("bestsellers")) ? 1
                    : "1".equals(uri.getQueryParameter("featured")) ? 2 : 0;
            LinearLayout filters = new LinearLayout(activity);
            filters.setPadding(0, dp(12), 0, dp(8));
            for (int index = 0; index < labels.length; index++) {
                int filterIndex = index;
                Button filter = button(labels[index],
                        () -> navigate.accept(collectionUri(uri, filterIndex, fixedCategoryId).toString()));
                filter.setTextSize(11);
                filter.setPadding(dp(3), 0, dp(3), 0);
                filter.setBackground(background(index == selected ? ORANGE : Color.WHITE));
                filter.setTextColor(index == selected ? Color.WHITE : NAVY);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(48), 1);
                if (index > 0) layout.setMarginStart(dp(4));
                filters.addView(filter, layout);
            }
            body.addView(filters);
            // The listing itself is fetched with the selected tab's parameters even when the URL
            // carried none.
            listingUri = collectionUri(uri, selected, fixedCategoryId);
        } else {
            section("\u00dcr\u00fcnler");
        }
        // Only non-home screens get the filter and sort dialog.
        if (!home) {
            body.addView(button("Filtrele ve s\u0131rala", () -> filters(uri, fixedCategoryId)),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }

        // Copies every parameter except page and category_id; getQueryParameter returns the first
        // value, so repeated names collapse to one. For a listing with q=kablo and page=3 this
        // yields q=kablo.
        Uri.Builder query = new Uri.Builder();
        for (String name : uri.getQueryParameterNames()) {
            if (!"page".equals(name) && !"category_id".equals(name)) {
                query.appendQueryParameter(name, uri.getQueryParameter(name));
            }
        }
        // A category resolved from the path is appended as the category filter.
        if (fixedCategoryId != null) {
            query.appendQueryParameter("category_id", fixedCategoryId);
        }
        // For collections the query built above is discarded and replaced wholesale by the tab
        // URL's parameters, which already include any category.
        if (collection) {
            query = new Uri.Builder();
            for (String name : listingUri.getQueryParameterNames()) {
                query.appendQueryParameter(name, listingUri.getQueryParameter(name));
            }
        }
        listQuery = query.build().getEncodedQuery();
        // getEncodedQuery returns null when there are no parameters, and page() expects a string.
        if (listQuery == null) {
            listQuery = "";
        }
        products = column();
        body.addView(products);
        page(1, generation);
    }

    /**
     * Builds the URL for filter tab type 0, 1 or 2: keeps the current parameters except paging,
     * sorting, tab flags and category, re-adds the category if given, then adds sort=latest,
     * bestsellers=1 or featured=1. From q=x with type 1 the result carries q=x&bestsellers=1.
     */
    private Uri collectionUri(Uri current, int type, String categoryId) {
        Uri.Builder builder = current.buildUpon().clearQuery();
        for (String name : current.getQueryParameterNames()) {
            if (!Arrays.asList("page", "sort", "bestsellers", "featured", "category_id").contains(name)) {
                builder.appendQueryParameter(name, current.getQueryParameter(name));
            }
        }
        if (categoryId != null) {
            builder.appendQueryParameter("category_id", categoryId);
        }
        if (type == 0) {
            builder.appendQueryParameter("sort", "latest");
        } else {
            builder.appendQueryParameter(type == 1 ? "bestsellers" : "featured", "1");
        }
        return builder.build();
    }

    /**
     * Adds a horizontally scrolling row of buttons for categories whose parent_id equals parentId;
     * the row is added only when at least one child exists.
     */
    private void subcategories(String parentId) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setContentDescription("Alt kategoriler");
        LinearLayout row = new LinearLayout(activity);
        scroller.addView(row);
        for (int index = 0; index < categories().length(); index++) {
            JSONObject child = categories().optJSONObject(index);
            if (!parentId.equals(child.optString("parent_id"))) {
                continue;
            }
            Button button = button(child.optString("name"),
                    () -> navigate.accept("https://store.example/kategori/" + child.optString("slug")));
            button.setTextSize(12);
            button.setTextColor(NAVY);
            button.setBackground(background(Color.WHITE));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
            layout.setMarginEnd(dp(8));
            row.addView(button, layout);
        }
        if (row.getChildCount() > 0) {
            body.addView(scroller);
        }
    }

    /**
     * Never returns null: a catalogue without categories yields an empty array, which keeps every
     * loop over it safe to start; each call reads the catalogue again.
     */
    private JSONArray categories() {
        return catalog.optJSONArray("categories") == null ? new JSONArray() : catalog.optJSONArray("categories");
    }

    /**
     * Banner height grows with the system font scale but never shrinks below 220dp; at font scale
     * 1.3 each banner is 286dp tall.
     */
    private void homeBanners() {
        float systemTextScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int bannerHeight = dp(Math.round(220 * systemTextScale));
        JSONArray banners = catalog.optJSONArray("home_banners");
        // Without a home_banners array the hero section adds nothing.
        if (banners == null) return;
        JSONObject mobileHome = catalog.optJSONObject("mobile_home");
        // Animation needs at least two banners and carousel_enabled not set to false; otherwise
        // the banners are stacked vertically.
        boolean animate = banners.length() > 1 && (mobileHome == null || mobileHome.optBoolean("carousel_enabled", true));
        LinearLayout carousel = column();
        // Flipper subclass that lets the user swipe between banners inside the vertical
        // ScrollView.
        ViewFlipper slides = new ViewFlipper(activity) {
            private float x;
            private float y;
            private boolean horizontalGesture;
            // A press pauses auto-play and records its start point, a release or cancel lets
            // updateBannerPlayback() decide again, and a move of over 24dp horizontally that is
            // more than 1.5 times the vertical distance claims the gesture; 40dp across with 20dp
            // down is claimed, 40dp across with 30dp down is not.
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopFlipping();
                    x = event.getX();
                    y = event.getY();
                    horizontalGesture = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    updateBannerPlayback();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        && Math.abs(event.getX() - x) > dp(24)
                        && Math.abs(event.getX() - x) > Math.abs(event.getY() - y) * 1.5f) {
                    horizontalGesture = true;
                    // Stops the enclosing ScrollView from taking over the gesture once it is
                    // judged horizontal.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            }
            // For a claimed swipe, moves are swallowed; on release a leftward swipe shows the next
            // banner and any other the previous one, then the parent may intercept again and
            // auto-play is reconsidered.
            @Override public boolean onTouchEvent(MotionEvent event) {
                if (!horizontalGesture) {
                    return super.onTouchEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() < x) showNext(); else showPrevious();
                } else if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                updateBannerPlayback();
                return true;
            }
        };
        for (int index = 0; index < banners.length(); index++) {
            final JSONObject banner = banners.optJSONObject(index);
            FrameLayout card = new FrameLayout(activity);
            card.setBackgroundColor(Color.WHITE);
            // The card's description uses brand_name, falling back to the title when brand_name is
            // absent.
            card.setContentDescription("Kampanya: " + banner.optString("brand_name",
                    banner.optString("title")));
            ImageView lifestyle = image(banner.optString("image_url"), banner.optString("title"), 220);
            lifestyle.setScaleType(ImageView.ScaleType.FIT_CENTER);
            lifestyle.setPadding(0, 0, 0, 0);
            // The background image is hidden from accessibility services because the card already
            // carries a description.
            lifestyle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(lifestyle, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The product image is placed at the end side, 150dp wide, only when the key is
            // present and not null.
            if (!banner.isNull("product_image_url")) {
                ImageView product = image(banner.optString("product_image_url"), banner.optString("title"), 240);
                product.setBackgroundColor(Color.TRANSPARENT);
                card.addView(product, new FrameLayout.LayoutParams(dp(150),
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            }
            LinearLayout content = column();
            content.setPadding(dp(10), dp(12), dp(8), dp(8));
            // A logo is shown only when logo_url is present, not null and not empty.
            if (!banner.isNull("logo_url") && !banner.optString("logo_url").isEmpty()) {
                ImageView logo = image(banner.optString("logo_url"), banner.optString("brand_name"), 50);
                logo.setContentDescription("Banner logosu: " + banner.optString("brand_name"));
                logo.setBackgroundColor(Color.TRANSPARENT);
                logo.setPadding(0, 0, 0, 0);
                logo.setScaleType(ImageView.ScaleType.FIT_START);
                LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(120), dp(50));
                logoLayout.bottomMargin = dp(8);
                content.addView(logo, logoLayout);
            }
            TextView title = text(banner.optString("title"), 16, NAVY);
            title.setTypeface(null, Typeface.BOLD);
            content.addView(title);
            // The weighted space pushes the call-to-action button to the bottom of the text
            // column.
            content.addView(new Space(activity), new LinearLayout.LayoutParams(
                    1, 0, 1));
            Button cta = button(banner.optString("button_text", "\u00dcr\u00fcnleri incele") + " \u2192",
                    () -> campaign(banner.optString("web_url")));
            cta.setContentDescription("Banner: " + banner.optString("button_text", "\u00dcr\u00fcnleri incele"));
            cta.setTextSize(12);
            cta.setPadding(dp(4), 0, dp(4), 0);
            cta.setMinWidth(0);
            cta.setMaxLines(2);
            cta.setEllipsize(TextUtils.TruncateAt.END);
            // The inset keeps the drawn button 16dp shorter than its touch area; at font scale 1
            // the view is 48dp tall while the orange shape is 32dp.
            cta.setBackground(new InsetDrawable(background(ORANGE), 0, dp(8), 0, dp(8)));
            int ctaMinimum = dp(Math.round(32 * systemTextScale));
            content.addView(cta, new LinearLayout.LayoutParams(dp(118), ctaMinimum + dp(16)));
            card.addView(content, new FrameLayout.LayoutParams(
                    dp(160), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            // Keeps the text column at 48% of the card's width; a 360-pixel card gives a 173-pixel
            // column, and layout params are reset only when the width differs, so the listener
            // does not trigger itself indefinitely.
            card.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = Math.round((right - left) * 0.48f);
                FrameLayout.LayoutParams layout =
                        (FrameLayout.LayoutParams) content.getLayoutParams();
                if (layout.width != width) {
                    layout.width = width;
                    content.setLayoutParams(layout);
                }
            });
            if (animate) {
                // Animated banners go into the flipper; static ones are stacked with 12dp gaps.
                slides.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
            } else {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
                layout.bottomMargin = dp(12);
                carousel.addView(card, layout);
            }
        }
        if (animate) {
            carousel.addView(slides, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight));
            homeSlides = slides;
            slides.setContentDescription("Otomatik kampanya karuseli");
            slides.setFlipInterval(6_000);
            // Posted so playback is decided after the flipper is attached and isShown() reflects
            // its real state.
            slides.post(this::updateBannerPlayback);
        }
        body.addView(carousel);
    }

    /**
     * Turns a root-relative path into an address on the store origin; protocol-relative addresses
     * starting with two slashes are left unchanged.
     */
    private void campaign(String url) {
        if (url.startsWith("/") && !url.startsWith("//")) {
            url = "https://store.example" + url;
        }
        (NavigationPolicy.internal(url) ? navigate : external).accept(url);
    }

    /**
     * Lays out root categories, those whose parent_id is null or missing, in rows of three equally
     * weighted tiles that open the category page.
     */
    private void categoryGrid() {
        LinearLayout row = null;
        int visible = 0;
        for (int index = 0; index < categories().length(); index++) {
            JSONObject category = categories().optJSONObject(index);
            if (!category.isNull("parent_id")) {
                continue;
            }
            // A new row starts at every third root category.
            int slot = visible % HOME_COLUMNS;
            if (slot == 0) {
                row = new LinearLayout(activity);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.bottomMargin = dp(8);
                body.addView(row, layout);
            }
            LinearLayout tile = column();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(dp(6), dp(6), dp(6), dp(6));
            tile.setBackground(background(Color.WHITE));
            ImageView icon = image(category.optString("image_url"), category.optString("name"), 52);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tile.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            TextView title = text(category.optString("name"), 11, NAVY);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tile.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(Math.round(44 * Math.max(1f, getResources().getConfiguration().fontScale)))));
            tile.setContentDescription("Kategori: " + category.optString("name"));
            tile.setFocusable(true);
            tile.setOnClickListener(view -> navigate.accept(
                    "https://store.example/kategori/" + category.optString("slug")));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (slot > 0) {
                layout.setMarginStart(dp(8));
            }
            row.addView(tile, layout);
            visible++;
        }
        // No root categories yields a placeholder text instead of an empty grid.
        if (visible == 0) {
            body.addView(text("Kategoriler haz\u0131rlan\u0131yor.", 14, MUTED));
            return;
        }
        // The last row is padded with blank weighted views so its tiles keep a third of the width;
        // seven categories leave one tile plus two spacers in the final row.
        while (row.getChildCount() < HOME_COLUMNS) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, 1, 1);
            layout.setMarginStart(dp(8));
            row.addView(new View(activity), layout);
        }
    }

    /**
     * Collects the same root categories as categoryGrid() but shows them in the round-tile
     * carousel used on the home screen.
     */
    private void homeCategoryTiles() {
        JSONArray rootCategories = new JSONArray();
        for (int index = 0; index < categories().length(); index++) {
            JSONObject category = categories().optJSONObject(index);
            if (category.isNull("parent_id")) {
                rootCategories.put(category);
            }
        }
        if (rootCategories.length() > 0) {
            discoveryCarousel(rootCategories, "Kategori: ");
        } else {
            body.addView(text("Kategoriler haz\u0131rlan\u0131yor.", 14, MUTED));
        }
    }

    /**
     * Builds a horizontally scrolling row of round image tiles with labels; the descriptionPrefix
     * also chooses the carousel's description and whether logos are trimmed as brand logos.
     */
    private void discoveryCarousel(JSONArray entries, String descriptionPrefix) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setContentDescription(descriptionPrefix.startsWith("Kategori")
                ? "Kategori karuseli" : "Marka karuseli");
        LinearLayout row = new LinearLayout(activity);
        scroller.addView(row);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            String name = entry.optString("name");
            // A tile opens its web_url, or the category page for its slug when web_url is absent.
            String target = entry.optString("web_url",
                    "https://store.example/kategori/" + entry.optString("slug"));
            LinearLayout tile = column();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(0, dp(4), 0, dp(4));
            // Brand entries ask image() to trim logo margins and tag the view so the layout pass
            // refits it.
            ImageView logo = image(entry.optString("image_url"), name, 66,
                    descriptionPrefix.startsWith("Marka"));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            circle.setStroke(dp(1), ORANGE);
            logo.setBackground(circle);
            logo.setClipToOutline(true);
            logo.setPadding(dp(11), dp(11), dp(11), dp(11));
            tile.addView(logo, new LinearLayout.LayoutParams(dp(66), dp(66)));
            TextView label = text(name, 10, NAVY);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
            tile.setContentDescription(descriptionPrefix + name);
            tile.setFocusable(true);
            tile.setOnClickListener(view -> campaign(target));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(66), dp(102));
            layout.setMarginEnd(dp(4));
            row.addView(tile, layout);
        }
        // Resizes all tiles so six fit across the visible width minus 20dp; at 1,080 pixels and
        // density 3 each tile is 170 pixels wide, labels 84 pixels tall at font scale 1, and tiles
        // 170 + 84 + 24 = 278 pixels tall.
        scroller.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            // Skipping unchanged or zero widths also stops the layout changes made below from
            // re-running this listener in a loop.
            if (width == oldRight - oldLeft || width <= 0) return;
            int tileWidth = Math.max(1, (width - dp(20)) / 6);
            int labelHeight = dp((int) Math.ceil(28 * Math.max(1f,
                    getResources().getConfiguration().fontScale)));
            int tileHeight = tileWidth + labelHeight + dp(8);
            for (int index = 0; index < row.getChildCount(); index++) {
                LinearLayout tile = (LinearLayout) row.getChildAt(index);
                LinearLayout.LayoutParams tileLayout = (LinearLayout.LayoutParams) tile.getLayoutParams();
                tileLayout.width = tileWidth;
                tileLayout.height = tileHeight;
                // The last tile gets no end margin so the row ends flush.
                tileLayout.setMarginEnd(index == row.getChildCount() - 1 ? 0 : dp(4));
                tile.setLayoutParams(tileLayout);
                ImageView logo = (ImageView) tile.getChildAt(0);
                logo.setLayoutParams(new LinearLayout.LayoutParams(tileWidth, tileWidth));
                int padding = (int) Math.ceil(tileWidth * 0.16);
                logo.setPadding(padding, padding, padding, padding);
                // Only tagged brand logos need their padding recomputed for the new size.
                if ("brand-logo".equals(logo.getTag())) {
                    fitBrandLogo(logo);
                }
                tile.getChildAt(1).setLayoutParams(
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, labelHeight));
            }
            // The scroller's height follows the computed tile height in place of the initial
            // 102dp.
            ViewGroup.LayoutParams scrollerLayout = scroller.getLayoutParams();
            scrollerLayout.height = tileHeight;
            scroller.setLayoutParams(scrollerLayout);
        });
        body.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(102)));
    }

    private void search(Uri uri) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(14), 0, dp(16));
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setHint("\u00dcr\u00fcn ad\u0131 veya stok kodu ara");
        input.setContentDescription("\u00dcr\u00fcn ara");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(uri.getQueryParameter("q"));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(background(Color.WHITE));
        row.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1));

        // Hides the keyboard, trims the input and navigates to the listing path with q set; more
        // than 100 characters shows an error instead, while an empty query still navigates with an
        // empty q.
        Runnable submit = () -> {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            String query = input.getText().toString().trim();
            if (query.length() > 100) {
                input.setError("En fazla 100 karakter");
                return;
            }
            navigate.accept(new Uri.Builder().scheme("https").authority("store.example")
                    .path("/urunler").appendQueryParameter("q", query).build().toString());
        };
        input.setOnEditorActionListener((view, action, event) -> {
            // Only the keyboard's search action submits; other editor actions keep their default
            // handling.
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submit.run();
                return true;
            }
            return false;
        });
        Button search = button("Ara", submit);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(68), dp(48));
        layout.setMarginStart(dp(8));
        row.addView(search, layout);
        body.addView(row);
    }

    /**
     * Opens a dialog with category, brand, stock and sort selectors preset from the current URL,
     * whose buttons navigate to the rebuilt listing URL.
     */
    private void filters(Uri uri, String categoryId) {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        JSONArray categoryItems = categories(), brandList = catalog.optJSONArray("brands");
        JSONArray brandItems = brandList == null ? new JSONArray() : brandList;
        ArrayList<String> categoryLabels = new ArrayList<>();
        categoryLabels.add("T\u00fcm kategoriler");
        // Spinner positions are offset by one for the leading all-categories entry, so
        // categories[i] sits at position i + 1; without a match position 0 stays selected.
        int categoryIndex = 0;
        for (int index = 0; index < categoryItems.length(); index++) {
            categoryLabels.add(categoryItems.optJSONObject(index).optString("name"));
            if (categoryItems.optJSONObject(index).optString("id").equals(categoryId)) categoryIndex = index + 1;
        }
        Spinner categorySpinner = spinner(form, "Kategori", categoryLabels.toArray(new String[0]));
        categorySpinner.setSelection(categoryIndex);

        ArrayList<String> brandLabels = new ArrayList<>();
        brandLabels.add("T\u00fcm markalar");
        int brandIndex = 0;
        for (int index = 0; index < brandItems.length(); index++) {
            brandLabels.add(brandItems.optJSONObject(index).optString("name"));
            if (brandItems.optJSONObject(index).optString("id").equals(uri.getQueryParameter("brand_id"))) {
                brandIndex = index + 1;
            }
        }
        Spinner brandSpinner = spinner(form, "Marka", brandLabels.toArray(new String[0]));
        brandSpinner.setSelection(brandIndex);

        // Values line up with the labels by position; a missing or unknown stock or sort value
        // gives indexOf -1, which Math.max turns into the first entry.
        String[] stockValues = {"", "in_stock", "out_of_stock"};
        Spinner stockSpinner = spinner(form, "Stok", new String[]{"T\u00fcm stoklar", "Stokta olanlar", "T\u00fckenenler"});
        stockSpinner.setSelection(Math.max(0, Arrays.asList(stockValues).indexOf(uri.getQueryParameter("stock"))));

        String[] sortValues = {"recommended", "price_asc", "price_desc", "name_asc", "latest"};
        Spinner sortSpinner = spinner(form, "S\u0131ralama", new String[]{
                "\u00d6nerilen", "Fiyat: d\u00fc\u015f\u00fckten y\u00fckse\u011fe", "Fiyat: y\u00fcksekten d\u00fc\u015f\u00fc\u011fe", "\u00dcr\u00fcn ad\u0131", "En yeni"});
        sortSpinner.setSelection(Math.max(0, Arrays.asList(sortValues).indexOf(uri.getQueryParameter("sort"))));

        ScrollView scroller = new ScrollView(activity);
        scroller.addView(form);
        new AlertDialog.Builder(activity).setTitle("Filtrele ve s\u0131rala").setView(scroller)
                .setNegativeButton("Kapat", null)
                .setNeutralButton("Temizle", (dialog, which) -> {
                    // Clearing keeps only the fixed category, dropping search text and every other
                    // filter.
                    Uri.Builder clear = new Uri.Builder().scheme("https").authority("store.example").path("/urunler");
                    if (categoryId != null) clear.appendQueryParameter("category_id", categoryId);
                    navigate.accept(clear.build().toString());
                })
                .setPositiveButton("Uygula", (dialog, which) -> {
                    // Applying keeps other parameters such as q, always sets sort, and adds
                    // category, brand and stock only when something other than the first entry is
                    // chosen; the result always targets the listing path, with the category
                    // expressed as category_id.
                    Uri.Builder built = new Uri.Builder().scheme("https").authority("store.example").path("/urunler");
                    for (String name : uri.getQueryParameterNames()) {
                        if (!Arrays.asList("page", "category_id", "brand_id", "stock", "sort").contains(name)) {
                            built.appendQueryParameter(name, uri.getQueryParameter(name));
                        }
                    }
                    if (categorySpinner.getSelectedItemPosition() > 0) {
                        built.appendQueryParameter("category_id", categoryItems.optJSONObject(categorySpinner.getSelectedItemPosition() - 1).optString("id"));
                    }
                    if (brandSpinner.getSelectedItemPosition() > 0) {
                        built.appendQueryParameter("brand_id", brandItems.optJSONObject(brandSpinner.getSelectedItemPosition() - 1).optString("id"));
                    }
                    built.appendQueryParameter("sort", sortValues[sortSpinner.getSelectedItemPosition()]);
                    if (stockSpinner.getSelectedItemPosition() > 0) {
                        built.appendQueryParameter("stock", stockValues[stockSpinner.getSelectedItemPosition()]);
                    }
                    navigate.accept(built.build().toString());
                }).show();
    }

    /**
     * Appends a label and a dropdown with the given values to the parent and returns the dropdown
     * for presetting and reading.
     */
    private Spinner spinner(LinearLayout parent, String label, String[] values) {
        TextView title = text(label, 14, NAVY);
        title.setPadding(0, dp(12), 0, dp(4));
        parent.addView(title);
        Spinner spinner = new Spinner(activity);
        spinner.setContentDescription(label);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        parent.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        return spinner;
    }

    /**
     * Requests one page of products for listQuery and appends its grid; with listQuery q=kablo
     * page 2 asks for q=kablo&page=2, and with an empty listQuery only page=2.
     */
    private void page(int pageNumber, int generation) {
        loading = true;
        request("/mobil-api/v1/urunler?" + listQuery
                + (listQuery.isEmpty() ? "" : "&") + "page=" + pageNumber, generation, response -> {
            // The total count is shown once, above the first page of a full listing.
            if (pageNumber == 1 && !collectionPreview) products.addView(text(response.optInt("total") + " \u00fcr\u00fcn", 13, MUTED));
            JSONArray rows = response.optJSONArray("products");
            if (rows == null) {
                rows = new JSONArray();
            }
            if (rows.length() == 0 && pageNumber == 1) {
                products.addView(text("Araman\u0131za uygun \u00fcr\u00fcn bulunamad\u0131. Filtreleri de\u011fi\u015ftirebilirsiniz.", 16, MUTED));
            }
            // Grid slots are rounded up to a whole number of rows: 7 cards in 3 columns give 9
            // slots with 2 blank views, while 6 cards give exactly 6.
            int realCards = collectionPreview ? Math.min(12, rows.length()) : rows.length();
            int slots = realCards + ((columns - (realCards % columns)) % columns);
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(columns);
            for (int index = 0; index < slots; index++) {
                GridLayout.LayoutParams layout = new GridLayout.LayoutParams(
                        GridLayout.spec(index / columns, GridLayout.FILL),
                        GridLayout.spec(index % columns, 1f));
                // Cell width is the view width minus body's 32dp padding and the 6dp gaps, split
                // by columns, but at least 60dp, which is what applies before the view has been
                // measured.
                layout.width = Math.max(dp(60),
                        ((getWidth() - dp(32)) - (dp(6) * (columns - 1))) / columns);
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layout.setGravity(Gravity.FILL);
                // Only inner edges get a 3dp margin, so outer cells line up with the body padding.
                layout.setMargins(index % columns == 0 ? 0 : dp(3), dp(10),
                        index % columns == columns - 1 ? 0 : dp(3), dp(4));
                grid.addView(index < realCards ? card(rows.optJSONObject(index)) : new View(activity), layout);
            }
            products.addView(grid, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A preview ends with a see-all link to the full listing with the same query; a full
            // listing offers a load-more button while the page is below last_page.
            if (collectionPreview) {
                products.addView(button("T\u00fcm\u00fcn\u00fc g\u00f6r",
                        () -> navigate.accept("https://store.example/urunler?" + listQuery)));
            } else if (pageNumber < response.optInt("last_page")) {
                Button more = button("Daha fazla \u00fcr\u00fcn", () -> {});
                // The button disables and removes itself before requesting the next page, so it
                // cannot request the same page twice, and the new page arrives as another grid
                // below.
                more.setOnClickListener(view -> {
                    more.setEnabled(false);
                    products.removeView(more);
                    page(pageNumber + 1, generation);
                });
                products.addView(more);
            }
            // Cleared after every page, including the home screen's product section that set it
            // again.
            loading = false;
        });
    }

    private LinearLayout card(JSONObject product) {
        // Three-column cards use a shorter image, tighter padding and smaller text, applied after
        // the views are built.
        boolean dense = columns == HOME_COLUMNS;
        int imageHeight = dense ? 92 : 145;
        LinearLayout card = column();
        card.setPadding(dp(dense ? 5 : 10), dp(8), dp(dense ? 5 : 10), dp(10));
        card.setBackground(background(Color.WHITE));
        ImageView image = image(product.optString("image_url"), product.optString("name"), imageHeight);
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(imageHeight)));
        // A null or missing brand shows a fixed brand label.
        TextView brandText = text(product.isNull("brand") ? "Han Elektro" : product.optString("brand"), 11, MUTED);
        brandText.setSingleLine(true);
        brandText.setPadding(0, dp(8), 0, dp(4));
        card.addView(brandText);
        TextView name = text(product.optString("name"), 14, NAVY);
        name.setTypeface(null, Typeface.BOLD);
        name.setMinLines(3);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name);
        // in_stock true gives a green label; false or missing gives the muted alternative.
        TextView stock = text(product.optBoolean("in_stock") ? "Stokta" : "Stok i\u00e7in sorunuz", 12,
                product.optBoolean("in_stock") ? Color.rgb(22, 128, 72) : MUTED);
        stock.setSingleLine(true);
        stock.setEllipsize(TextUtils.TruncateAt.END);
        stock.setPadding(0, dp(8), 0, dp(4));
        card.addView(stock);
        TextView price = text(price(product), 18, ORANGE);
        price.setTypeface(null, Typeface.BOLD);
        card.addView(price);
        // Products without a price show a quote prompt here in place of the unit label.
        TextView unit = text(product.isNull("price") ? "Fiyat i\u00e7in teklif isteyin"
                : "KDV hari\u00e7 / " + product.optString("unit"), 11, MUTED);
        unit.setMinLines(2);
        unit.setMaxLines(2);
        unit.setPadding(0, 0, 0, dp(10));
        card.addView(unit);
        // Both the card and its button open the product page by slug through navigate.
        Runnable open = () -> navigate.accept("https://store.example/urun/" + product.optString("slug"));
        Button action = button(dense ? "\u0130ncele" : "\u00dcr\u00fcn\u00fc incele", open);
        action.setTextSize(dense ? 11 : 12);
        action.setPadding(dp(3), 0, dp(3), 0);
        card.addView(action);
        if (dense) {
            name.setTextSize(11);
            stock.setTextSize(10);
            price.setTextSize(13);
            unit.setTextSize(9);
            brandText.setTextSize(10);
        }
        card.setContentDescription("\u00dcr\u00fcn: " + product.optString("name"));
        card.setOnClickListener(view -> open.run());
        return card;
    }

    /**
     * A null or missing price gives a fixed quote label; otherwise two decimals in the Turkish
     * locale, so 1234.5 in TRY becomes 1.234,50 TL, and other currency codes are shown as given.
     */
    private String price(JSONObject product) {
        if (product.isNull("price")) {
            return "Teklif al\u0131n";
        }
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(product.optDouble("price")) + " "
                + ("TRY".equals(product.optString("currency")) ? "TL" : product.optString("currency"));
    }

    /**
     * Downloads at most limit bytes from an address NavigationPolicy.owned accepts; redirects are
     * not followed, so a 3xx fails the non-200 check, and the connection is always disconnected.
     */
    private byte[] fetch(String address, int limit) throws IOException {
        if (!NavigationPolicy.owned(address)) throw new IOException("Untrusted origin");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept", "application/json,image/*");
        connection.setRequestProperty("User-Agent", "HanElektro/0.2.32 Android");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    // The size check runs before each write, so an over-limit body fails as soon
                    // as the total would pass the limit rather than after reading it all.
                    if (output.size() + read > limit) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches a path on the store origin on the pool, parses it as UTF-8 JSON of up to 2 MiB and
     * hands it to success on the UI thread; the generation is checked before fetching and again
     * before delivering.
     */
    private void request(String path, int generation, Consumer<JSONObject> success) {
        network.execute(() -> {
            if (this.generation != generation) return;
            try {
                JSONObject json = new JSONObject(new String(
                        fetch("https://store.example" + path, 2 * 1024 * 1024),
                        StandardCharsets.UTF_8));
                activity.runOnUiThread(() -> {
                    if (this.generation != generation || activity.isDestroyed()) return;
                    try {
                        success.accept(json);
                    } catch (RuntimeException exception) {
                        fail(generation);
                    }
                });
            } catch (Exception exception) {
                // Fetch or parse failures are reported on the UI thread, where fail() applies its
                // own generation check.
                activity.runOnUiThread(() -> fail(generation));
            }
        });
    }

    /**
     * Ignores failures from a superseded show() or a destroyed activity; otherwise shows the error
     * screen whose retry refetches the catalogue.
     */
    private void fail(int generation) {
        if (this.generation != generation || activity.isDestroyed()) return;
        loading = false;
        failed = true;
        message("Katalo\u011fa ula\u015f\u0131lamad\u0131",
                "Ba\u011flant\u0131n\u0131z\u0131 kontrol edip yeniden deneyin. G\u00fcncel fiyat ve stok i\u00e7in ba\u011flant\u0131 gerekir.",
                this::retry);
    }

    /**
     * Crops transparent or near-white margins around a logo, keeping a
     * one-pixel border around the remaining artwork.
     */
    static Bitmap trimLogo(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Starting left beyond the width and right at -1 means that, when no pixel counts as
        // artwork, right stays below left.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Pixels with alpha of 24 or less, or all three channels at 245 or more, are
                // treated as background.
                if (Color.alpha(pixel) <= 24
                        || (Color.red(pixel) >= 245 && Color.green(pixel) >= 245
                        && Color.blue(pixel) >= 245)) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        // An image with no artwork pixels is returned unchanged instead of cropped to nothing.
        if (right < left) return source;
        // Artwork spanning x 10 to 89 in a 100-pixel-wide image becomes x 9 to 90, an
        // 82-pixel-wide crop; the bounds are clamped to the image edges.
        left = Math.max(0, left - 1);
        top = Math.max(0, top - 1);
        right = Math.min(width - 1, right + 1);
        bottom = Math.min(height - 1, bottom + 1);
        return Bitmap.createBitmap(source, left, top,
                right - left + 1, bottom - top + 1);
    }

    /**
     * Pads the logo so that its diagonal fits within 90% of the view's
     * smaller side, centred in the view.
     */
    private static void fitBrandLogo(ImageView logo) {
        Drawable image = logo.getDrawable();
        // Does nothing before the view is laid out or for drawables without an intrinsic size.
        if (image == null || logo.getWidth() == 0 || image.getIntrinsicWidth() <= 0
                || image.getIntrinsicHeight() <= 0) return;
        double width = image.getIntrinsicWidth();
        double height = image.getIntrinsicHeight();
        double target = Math.min(logo.getWidth(), logo.getHeight()) * 0.90;
        // A 200 by 100 image in a 180 by 180 view gets target 162 and scale 162 / 223.6, about
        // 0.7245, so it draws at about 144.9 by 72.4 with padding 18 on the sides and 54 above and
        // below.
        double scale = target / Math.hypot(width, height);
        int horizontal = (int) Math.ceil((logo.getWidth() - width * scale) / 2.0);
        int vertical = (int) Math.ceil((logo.getHeight() - height * scale) / 2.0);
        logo.setPadding(horizontal, vertical, horizontal, vertical);
    }

    /**
     * Plain images skip logo trimming and refitting.
     */
    ImageView image(String url, String description, int height) {
        return image(url, description, height, false);
    }

    /**
     * Returns at once with a placeholder icon and swaps in the downloaded bitmap later; addresses
     * NavigationPolicy.owned rejects keep the placeholder and are never fetched.
     */
    private ImageView image(String url, String description, int height, boolean trimTransparency) {
        ImageView view = new ImageView(activity);
        view.setContentDescription(description);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(background(Color.WHITE));
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        view.setPadding(dp(5), dp(5), dp(5), dp(5));
        if (trimTransparency) {
            view.setTag("brand-logo");
            // Brand logos refit their padding on every layout, since the final size is only known
            // after the carousel's resize pass.
            view.addOnLayoutChangeListener((layoutView, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> fitBrandLogo(view));
        }
        // Trimmed logos get their own cache key so the same address used untrimmed elsewhere does
        // not share the cropped bitmap.
        String cacheKey = trimTransparency ? "logo:" + url : url;
        if (!NavigationPolicy.owned(url)) {
            return view;
        }
        Bitmap cached = imageCache.get(cacheKey);
        if (cached != null) {
            view.setImageBitmap(cached);
            return view;
        }
        // The download is tied to the screen being built; a later show() or stop() makes it skip
        // the fetch or the view update.
        int wanted = generation;
        network.execute(() -> {
            if (generation != wanted) return;
            try {
                byte[] data = fetch(url, 8 * 1024 * 1024);
                // A bounds-only decode reads the dimensions without allocating pixels, and
                // undecodable data ends the task with the placeholder kept.
                BitmapFactory.Options measured = new BitmapFactory.Options();
                measured.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, measured);
                if (measured.outWidth <= 0 || measured.outHeight <= 0) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The sample size doubles until both sides fit within 800 pixels; a 3,000 by 2,000
                // image needs 4 and decodes at about 750 by 500.
                while (measured.outWidth / options.inSampleSize > 800
                        || measured.outHeight / options.inSampleSize > 800) {
                    options.inSampleSize *= 2;
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (decoded == null) return;
                Bitmap bitmap = trimTransparency ? trimLogo(decoded) : decoded;
                // The bitmap is cached even if the screen changed meanwhile, so a later screen
                // showing the same address gets it without another download.
                imageCache.put(cacheKey, bitmap);
                // The view is updated only when the generation is unchanged and the activity still
                // exists, and logos are refitted to the new drawable's size.
                activity.runOnUiThread(() -> {
                    if (generation == wanted && !activity.isDestroyed()) {
                        view.setImageBitmap(bitmap);
                        if (trimTransparency) fitBrandLogo(view);
                    }
                });
            } catch (IOException ignored) {
                // The placeholder image stays in place.
            }
        });
        return view;
    }
}
