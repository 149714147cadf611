/*
 * Shows product announcements and a cookie and notification consent card over a host layout, and
 * keeps the device's privacy choices in step with the server. A main-thread tick runs every 15
 * seconds between start() and stop(). It first pushes any pending preference change, and otherwise
 * polls for announcements when marketing is enabled and no dialog, balloon or consent card is on
 * screen. Every network call runs on one background thread through request(), which shares the
 * WebView cookie jar, and results are posted back to the main handler. Choices come from the
 * settings dialog, the consent card buttons or a page script, and all are stored in one
 * SharedPreferences file.
 */
package tr.com.lanlavik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The executor thread writes only syncRetryAt directly; every other field change it makes is
 * posted to the main handler, so view fields and the busy and syncing flags are touched on the
 * main thread alone.
 */
final class ProductAnnouncements {

    private final Activity activity;
    /**
     * Receives a URL to open; used for the privacy page link and for product links from the
     * balloon.
     */
    private final Consumer<String> navigate;
    /**
     * Gates both polling in the tick and the moment a polled balloon is actually shown.
     */
    private final BooleanSupplier nativeVisible;
    /**
     * Receives the unread count from each poll, and 0 whenever marketing is turned off.
     */
    private final Consumer<Integer> unreadChanged;
    private final FrameLayout host;
    /**
     * Given the normalized image URL and the product name, returns the view placed in the balloon.
     */
    private final BiFunction<String, String, ImageView> images;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so syncs, polls and seen-marks reach the server one at a time in submission
     * order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * A single shared instance so hideBalloon can cancel the pending auto-dismiss by identity.
     */
    private final Runnable dismissBalloon = this::hideBalloon;
    /**
     * Insertion order lets the oldest id be evicted first once 50 are held; kept in memory only.
     */
    private final Set<String> shown = new LinkedHashSet<>();
    /**
     * balloon, consentCard and dialog are non-null exactly while that element is shown, and the
     * tick reads them as "something else is visible".
     */
    private View balloon;
    private View consentCard;
    private AlertDialog dialog;
    private boolean active;
    private boolean homeVisible;
    /**
     * True from dispatching a poll until its background task posts back, so the tick never queues
     * a second poll.
     */
    private boolean busy;
    /**
     * Same guard for syncPreferences, so two syncs never run at once.
     */
    private boolean syncing;
    /**
     * Elapsed-realtime deadline set by request on a 429 and read on the main thread, hence
     * volatile; a Retry-After of 120 sets it to now plus 120000 ms.
     */
    private volatile long syncRetryAt;
    // Periodically pushes pending preference changes, otherwise polls for announcements while nothing else is shown.
    private final Runnable tick = new Runnable() {
        // Reschedules itself after every active run, even when it did nothing; once active is
        // false it returns without reposting, which ends the loop.
        @Override public void run() {
            if (!active) return;
            // A pending sync takes priority, and that run skips polling.
            if (preferences().getBoolean("privacy-sync-pending", false)) syncPreferences();
            else if (SystemClock.elapsedRealtime() >= syncRetryAt
                    && enabled() && nativeVisible.getAsBoolean()
                    && !busy && dialog == null && balloon == null && consentCard == null) poll();
            handler.postDelayed(this, 15_000L);
        }
    };

    /**
     * Only stores collaborators; nothing runs until start() is called.
     */
    ProductAnnouncements(Activity activity, Consumer<String> navigate, BooleanSupplier nativeVisible,
                         Consumer<Integer> unreadChanged, FrameLayout host,
                         BiFunction<String, String, ImageView> images) {
        this.activity = activity;
        this.navigate = navigate;
        this.nativeVisible = nativeVisible;
        this.unreadChanged = unreadChanged;
        this.host = host;
        this.images = images;
    }

    /**
     * Opened on each read; edits made with apply() are visible to the next read in this process at
     * once.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("product-announcements", Activity.MODE_PRIVATE);
    }

    /**
     * Marketing consent, defaulting to false, so nothing is polled until the user opts in.
     */
    private boolean enabled() { return preferences().getBoolean("enabled", false); }

    /**
     * Removing the tick before posting keeps a repeated start() from running two loops; the
     * consent card is then re-evaluated with the last known home visibility.
     */
    void start() {
        active = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
        homeChanged(homeVisible);
    }

    /**
     * Dismissing the dialog fires its listener, which reposts the tick only while active, so
     * clearing active first stops the loop for good. The executor is kept, so start() can resume.
     */
    void stop() {
        active = false;
        handler.removeCallbacks(tick);
        if (dialog != null) dialog.dismiss();
        hideConsent();
        hideBalloon();
    }

    /**
     * shutdownNow interrupts a running request; after this the instance cannot run network work
     * again.
     */
    void destroy() {
        stop();
        network.shutdownNow();
    }

    /**
     * Returns at once if a dialog is already open, so repeated taps don't stack dialogs. The
     * checkboxes start from the stored values; the positive button saves them, the neutral button
     * saves all three as false, and the negative button changes nothing.
     */
    void settings() {
        if (dialog != null) return;
        hideBalloon();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView intro = text("Giriş, ürün listeniz ve güvenlik için gerekli çerezler her zaman etkindir. Diğer izinleri siz seçersiniz.", 14, Color.rgb(23, 60, 80));
        content.addView(intro);
        CheckBox analytics = option(content, "Ziyaret analizi", preferences().getBoolean("privacy-analytics", false));
        CheckBox external = option(content, "Harita ve dış içerikler", preferences().getBoolean("privacy-external", false));
        CheckBox marketing = option(content, "Ürün ve fırsat bildirimleri", enabled());
        TextView disclosure = text("Bildirim izniyle bu uygulama kurulumu tanımlanır. Duyurular uygulama açıkken gösterilir ve zil bölümünde saklanır; kapalı uygulamaya telefon bildirimi gönderilmez.", 12, Color.rgb(99, 116, 135));
        content.addView(disclosure);
        // The dialog is dismissed before navigating, so the page opens without the dialog over it.
        content.addView(action("Gizlilik ve çerez bilgileri", () -> { if (dialog != null) dialog.dismiss(); navigate.accept("https://store.example/sayfa/gizlilik-ve-guvenlik"); }));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Çerez ve bildirim tercihleri")
                .setView(scroll)
                .setPositiveButton("Kaydet", (d, w) -> savePreferences(analytics.isChecked(), external.isChecked(), marketing.isChecked()))
                .setNeutralButton("Yalnızca gerekli", (d, w) -> savePreferences(false, false, false))
                .setNegativeButton("Kapat", null)
                .create();
        // Clearing the field and reposting the tick lets the next sync or poll check run right
        // away, not up to 15 seconds later; removing it first keeps only one tick queued.
        dialog.setOnDismissListener(d -> { dialog = null; handler.removeCallbacks(tick); if (active) handler.post(tick); });
        dialog.show();
    }

    /**
     * Adds the box to the parent as it is created, so call order sets on-screen order; 48dp keeps
     * a usable touch target.
     */
    private CheckBox option(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextColor(Color.rgb(23, 60, 80));
        box.setChecked(checked);
        box.setMinHeight(dp(48));
        parent.addView(box);
        return box;
    }

    private Button action(String label, Runnable runnable) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.rgb(245, 138, 0)); button.setBackground(background);
        button.setMinHeight(dp(44));
        button.setOnClickListener(v -> runnable.run());
        return button;
    }

    /**
     * The card shows only while active, on the home screen and before any choice is recorded, and
     * is removed in every other case. An existing card is kept, so repeated calls add no
     * duplicate. Any balloon is hidden because both sit at the bottom of the host.
     */
    void homeChanged(boolean visible) {
        homeVisible = visible;
        if (!active || !visible || preferences().getBoolean("privacy-chosen", false)) { hideConsent(); return; }
        if (consentCard != null) return;
        hideBalloon();
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(dp(14), dp(12), dp(14), dp(12));
        bar.setContentDescription("Çerez ve bildirim izin alanı");
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(dp(1), Color.rgb(245, 138, 0));
        bar.setBackground(background);
        bar.setElevation(dp(8));
        TextView title = text("Çerez ve bildirim tercihleri", 16, Color.rgb(23, 60, 80));
        title.setTypeface(null, Typeface.BOLD);
        bar.addView(title);
        TextView body = text("Gerekli çerezler kullanılır. İsterseniz analiz, harita ve ürün duyurularına ayrıca izin verebilirsiniz. Seçiminiz bu cihazda hatırlanır.", 12, Color.rgb(99, 116, 135));
        body.setPadding(0, dp(6), 0, dp(10));
        bar.addView(body);
        // Opens the settings dialog; the card stays until a choice is saved.
        bar.addView(action("Tercihleri düzenle", this::settings));
        LinearLayout row = new LinearLayout(activity);
        // Both buttons get weight 1 and split the row evenly; the end margin on the first
        // separates them.
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        weight.setMarginEnd(dp(6));
        row.addView(action("Yalnızca gerekli", () -> savePreferences(false, false, false)), weight);
        row.addView(action("Tümüne izin ver", () -> savePreferences(true, true, true)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(8);
        bar.addView(row, rowParams);
        // Caps the card height to the host so the buttons stay reachable on short screens.
        ScrollView card = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Before the host is laid out its height is 0, so screen height is used. With a
                // host 800 px tall at density 2 the limit is max(240, 800 - 48) = 752 px, applied
                // as AT_MOST.
                int measuredHeight = host.getHeight() > 0 ? host.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
                int limit = Math.max(dp(120), measuredHeight - dp(24));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST));
            }
        };
        card.addView(bar);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(dp(12), dp(12), dp(12), dp(12));
        // Set before addView so a reentrant homeChanged sees the card and returns early.
        consentCard = card;
        host.addView(card, params);
    }

    private void hideConsent() {
        if (consentCard == null) return;
        host.removeView(consentCard);
        consentCard = null;
    }

    /**
     * Reads choices from the page's cookie-preferences element, only on internal pages. The script
     * returns null when the element is missing or still open, so only a closed form is read.
     */
    void webPreferences(WebView view) {
        String page = view.getUrl();
        if (!NavigationPolicy.internal(page)) return;
        String script = "(function(){var d=document.getElementById('cookie-preferences');if(!d||d.open)return null;return JSON.stringify({analytics:!!d.querySelector('[name=analytics]:checked'),external:!!d.querySelector('[name=external]:checked'),marketing:!!d.querySelector('[name=marketing]:checked')});})()";
        view.evaluateJavascript(script, result -> {
            // The answer is dropped if the WebView has moved to another page meanwhile, or if a
            // native choice is still waiting to sync, so a page read never overwrites it.
            if (!page.equals(view.getUrl())
                    || preferences().getBoolean("privacy-sync-pending", false)) return;
            try {
                // evaluateJavascript hands back a JSON-encoded value, so the stringified object
                // arrives as a JSON string literal; the tokener unwraps it, and null or any other
                // type is ignored.
                Object parsed = new JSONTokener(result).nextValue();
                if (!(parsed instanceof String)) return;
                JSONObject json = new JSONObject((String) parsed);
                // No pending flag is set here, so a choice read from the page is never sent back
                // by syncPreferences.
                preferences().edit()
                        .putBoolean("privacy-chosen", true).putBoolean("chosen", true)
                        .putBoolean("privacy-analytics", json.optBoolean("analytics"))
                        .putBoolean("privacy-external", json.optBoolean("external"))
                        .putBoolean("enabled", json.optBoolean("marketing"))
                        .apply();
                hideConsent();
                if (!enabled()) {
                    hideBalloon();
                    unreadChanged.accept(0);
                }
            } catch (JSONException ignored) {}
        });
    }

    /**
     * The pending flag is written in the same apply as the values, so if the sync below fails or
     * is skipped, the tick keeps retrying it.
     */
    private void savePreferences(boolean analytics, boolean external, boolean marketing) {
        preferences().edit()
                .putBoolean("privacy-chosen", true)
                .putBoolean("privacy-analytics", analytics)
                .putBoolean("privacy-external", external)
                .putBoolean("chosen", true)
                .putBoolean("enabled", marketing)
                .putBoolean("privacy-sync-pending", true)
                .apply();
        hideConsent();
        hideBalloon();
        // With marketing off, the unread badge is cleared at once rather than on the next poll.
        if (!marketing) unreadChanged.accept(0);
        syncPreferences();
    }
    private void syncPreferences() {
        // Skipped while a sync is running or during a 429 backoff; the pending flag stays set, so
        // the tick tries again later.
        if (syncing || SystemClock.elapsedRealtime() < syncRetryAt) return;
        syncing = true;
        // Values are read on the main thread before dispatch, and the post-back compares against
        // these same values.
        boolean analytics = preferences().getBoolean("privacy-analytics", false);
        boolean external = preferences().getBoolean("privacy-external", false);
        boolean marketing = enabled();
        network.execute(() -> {
            try {
                // The first GET supplies the CSRF token for the POST and refreshes session
                // cookies.
                JSONObject state = request("/ziyaretci/pushlar", null, null);
                request("/cerez-tercihleri", new JSONObject()
                        .put("choice", "custom").put("analytics", analytics).put("external", external)
                        .put("marketing", marketing).put("return_to", "/"), state.getString("csrf_token"));
                // The response is not read; request still stores any cookies it sets.
                if (marketing) request("/ziyaretci/pushlar", null, null);
                // Only clear the pending flag if the choice did not change while syncing.
                handler.post(() -> {
                    if (analytics == preferences().getBoolean("privacy-analytics", false)
                            && external == preferences().getBoolean("privacy-external", false)
                            && marketing == enabled()) preferences().edit().putBoolean("privacy-sync-pending", false).apply();
                });
            } catch (Exception ignored) {
            } finally {
                // Reset through the handler because syncing is a main-thread field.
                handler.post(() -> syncing = false);
            }
        });
    }

    /**
     * Marks busy, fetches state in the background, and if the server reports announcements not
     * allowed while local marketing is on, sends the enable preference and fetches again.
     */
    private void poll() {
        busy = true;
        network.execute(() -> {
            try {
                JSONObject state = request("/ziyaretci/pushlar", null, null);
                if (!state.optBoolean("allowed") && enabled()) {
                    request("/ziyaretci/push-tercihi", new JSONObject().put("enabled", true), state.getString("csrf_token"));
                    state = request("/ziyaretci/pushlar", null, null);
                }
                // An effectively final copy is needed because state is reassigned above and is
                // captured by the lambdas below.
                JSONObject ready = state;
                // The badge is updated even when announcements are not allowed, but only while
                // active and enabled at the time of the post.
                handler.post(() -> { if (active && enabled()) unreadChanged.accept(ready.optInt("unread_count", 0)); });
                if (!state.optBoolean("allowed")) return;
                JSONArray items = state.optJSONArray("pushes");
                if (items == null || items.length() == 0) return;
                // Only the first returned item is considered on each poll.
                JSONObject item = items.getJSONObject(0);
                handler.post(() -> {
                    // Rechecked on the main thread because any of these may have changed during
                    // the request.
                    if (!active || !enabled() || !nativeVisible.getAsBoolean() || dialog != null || balloon != null) return;
                    // Marks the item seen using the CSRF token from this poll's state, on the
                    // network thread; failures are ignored.
                    Runnable markSeen = () -> network.execute(() -> {
                        try {
                            request("/ziyaretci/pushlar/goruldu", new JSONObject().put("ids", new JSONArray().put(item.getString("id"))), ready.getString("csrf_token"));
                        } catch (Exception ignored) {}
                    });
                    // An id already displayed in this process is only marked seen again, not shown
                    // twice.
                    if (shown.contains(item.optString("id"))) { markSeen.run(); return; }
                    showProduct(item, () -> {
                        // Evicting the oldest id first caps the set at 50 entries.
                        if (shown.size() >= 50) shown.remove(shown.iterator().next());
                        shown.add(item.optString("id"));
                        markSeen.run();
                    });
                });
            } catch (Exception ignored) {
            } finally {
                handler.post(() -> busy = false);
            }
        });
    }

    /**
     * Only internal links whose path starts with /urun/ produce a balloon; any other item returns
     * without calling shownOnce, so it is not recorded or marked seen.
     */
    void showProduct(JSONObject item, Runnable shownOnce) {
        String link = item.optString("url");
        if (!NavigationPolicy.internal(link)
                || !Uri.parse(link).getPath().startsWith("/urun/")) return;
        hideBalloon();
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE); border.setStroke(dp(1), Color.rgb(245, 138, 0)); bubble.setBackground(border);
        bubble.setElevation(dp(8));
        bubble.setContentDescription("Ürün bildirim balonu");
        bubble.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.TOP);
        bubble.addView(top);
        // Paths starting with a single slash get the store origin prepended; relative names such
        // as img/a.jpg become origin plus "/" plus the name; values with a colon or starting with
        // // are left as they are, and an empty value stays empty.
        String imageUrl = item.optString("image_path", "");
        if (imageUrl.startsWith("/") && !imageUrl.startsWith("//")) imageUrl = "https://store.example" + imageUrl;
        else if (!imageUrl.isEmpty() && !imageUrl.contains(":") && !imageUrl.startsWith("//")) imageUrl = "https://store.example/" + imageUrl;
        ImageView image = images.apply(imageUrl, item.optString("name"));
        image.setContentDescription("Bildirim ürün görseli");
        top.addView(image, new LinearLayout.LayoutParams(dp(80), dp(88)));
        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(dp(10), 0, 0, 0);
        top.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textColumn.addView(text("Ürün duyurusu", 11, Color.rgb(164, 91, 0)));
        TextView name = text(item.optString("name", "Ürün duyurusu"), 14, Color.rgb(23, 60, 80));
        name.setTypeface(null, Typeface.BOLD); name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(0, dp(4), 0, dp(4)); textColumn.addView(name);
        TextView message = text(item.optString("message"), 12, Color.rgb(99, 116, 135));
        message.setMaxLines(3); message.setEllipsize(TextUtils.TruncateAt.END); textColumn.addView(message);
        TextView close = text("×", 24, Color.rgb(99, 116, 135));
        close.setGravity(Gravity.CENTER); close.setContentDescription("Bildirimi kapat");
        close.setOnClickListener(v -> hideBalloon());
        top.addView(close, new LinearLayout.LayoutParams(dp(40), dp(44)));
        Button button = new Button(activity);
        button.setText("Ürünü incele →"); button.setAllCaps(false); button.setTextSize(13); button.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.rgb(245, 138, 0)); button.setBackground(background); button.setMinHeight(dp(44));
        button.setOnClickListener(v -> { hideBalloon(); navigate.accept(link); });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)); buttonParams.topMargin = dp(10); bubble.addView(button, buttonParams);
        // Width is min(360dp, host width - 24dp), leaving 12dp on each side; at density 2 with a
        // 600 px host that is min(720, 552) = 552 px.
        int hostWidth = host.getWidth() > 0 ? host.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.min(dp(360), hostWidth - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = dp(12); params.bottomMargin = dp(12);
        balloon = bubble; host.addView(bubble, params);
        // Starts 36dp lower and transparent, then slides up and fades in over 220 ms.
        bubble.setTranslationY(dp(36)); bubble.setAlpha(0f);
        // The announcement counts as seen only once the balloon has actually appeared.
        bubble.animate().translationY(0f).alpha(1f).setDuration(220).withEndAction(() -> {
            // The check stops the callback if this bubble was replaced or is not on screen when
            // the animation ends.
            if (balloon == bubble && bubble.isShown()) shownOnce.run();
        }).start();
        AccessibilityManager manager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Auto-dismisses after 14 seconds unless touch exploration is on, in which case the
        // balloon stays until closed.
        if (manager == null || !manager.isTouchExplorationEnabled()) handler.postDelayed(dismissBalloon, 14_000L);
    }

    /**
     * Rounds to whole pixels; 12dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Cancels the auto-dismiss timer even when no balloon exists; cancelling the animation keeps
     * its end action from calling shownOnce after removal.
     */
    private void hideBalloon() {
        handler.removeCallbacks(dismissBalloon);
        if (balloon == null) return;
        balloon.animate().cancel();
        host.removeView(balloon);
        balloon = null;
    }

    /**
     * GET when body is null, otherwise a JSON POST with the CSRF header. Redirects are not
     * followed, so the 302 from saving preferences can be checked. WebView cookies are sent, and
     * Set-Cookie headers are written back, so native and web calls share one session.
     */
    private JSONObject request(String path, JSONObject body, String csrfToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://store.example" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Han-Client", "android");
        String cookies = CookieManager.getInstance().getCookie("https://store.example");
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-TOKEN", csrfToken);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Saving cookie preferences answers with a redirect to the home page on success.
            boolean redirected = "/cerez-tercihleri".equals(path) && status == 302;
            if (status == 429) {
                long retry;
                // A missing header makes parseLong throw NumberFormatException too, so both
                // missing and non-numeric values give 60 seconds. The result is clamped to 1 to
                // 300 seconds, so 600 becomes 300.
                try { retry = Long.parseLong(connection.getHeaderField("Retry-After")); }
                catch (NumberFormatException ignored) { retry = 60L; }
                syncRetryAt = SystemClock.elapsedRealtime() + Math.max(1L, Math.min(300L, retry)) * 1000L;
            }
            // Any status other than 200 or that expected 302 throws, including a 429 after its
            // backoff has been recorded.
            if (status != 200 && !redirected) throw new IOException("Preference service unavailable (" + status + ") at " + path);
            if (redirected) {
                // Only a redirect to the site root, relative or absolute, counts as success.
                String location = connection.getHeaderField("Location");
                if (!"/".equals(location) && !"https://store.example".equals(location)
                        && !"https://store.example/".equals(location))
                    throw new IOException("Unexpected preference redirect");
            }
            Map<String, List<String>> headers = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet())
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey()))
                    for (String cookie : entry.getValue())
                        CookieManager.getInstance().setCookie("https://store.example", cookie);
            // Flushes so cookies received here persist for the WebView and for later requests.
            CookieManager.getInstance().flush();
            if (redirected) return new JSONObject().put("ok", true);
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Bodies over 256 KiB (262144 bytes) are rejected while reading, so a large
                    // reply never fills memory.
                    if (output.size() + count > 256 * 1024) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                // Every non-redirect success must be a JSON object, or JSONException reaches the
                // caller.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
