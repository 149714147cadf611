/*
 * Drives MainActivity's consent card, preferences dialog and product-announcement balloon under
 * Robolectric, then checks results in three places: the visible views, the "product-announcements"
 * shared preferences, and what the store server returns for the app's own cookies. Sends to the
 * store run off the main thread, so tests wait for the "privacy-sync-pending" flag to clear before
 * they read the server. tick() is how the tests advance polling: it lets worker posts land, drains
 * the main looper, then moves the shadow clock 15 seconds.
 */
package tr.com.lanlavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Consent and product announcements from MainActivity against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest extends AppTest {
    /**
     * Both are content descriptions that shows() looks up, so they must match the labels the app
     * puts on the consent card and on the announcement balloon exactly.
     */
    private static final String CARD = "Çerez ve bildirim izin alanı", BALLOON = "Ürün bildirim balonu";

    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app writes, otherwise
     * every preference assertion here only reads default values.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("product-announcements", 0);
    }

    /**
     * True while a consent choice is stored locally but not yet accepted by the store; an absent
     * key reads as false, so before any choice nothing counts as pending.
     */
    private boolean pending() {
        return preferences().getBoolean("privacy-sync-pending", false);
    }

    /** What the stand-in holds for this app's visitor, read with the app's own cookies. */
    private static JSONObject store(String path) throws Exception {
        // The request carries the cookies the WebView cookie jar holds for the store, so the
        // server answers for the same visitor the app registered.
        HttpURLConnection connection = (HttpURLConnection) new URL(STORE + path).openConnection();
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(STORE));
        int status = connection.getResponseCode();
        // A non-200 status yields null instead of an exception; otherwise the whole body is read
        // and parsed as UTF-8 JSON.
        return status != 200 ? null : new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The order is fixed: index 0 is analytics, 1 the "Harita ve dış içerikler" box (stored as
     * privacy-external), 2 marketing; the tests index into this array by position.
     */
    private static boolean[] boxes(AlertDialog dialog) {
        // Dialog views live under the dialog's own window decor, not the activity's, so the search
        // starts there.
        View root = dialog.getWindow().getDecorView();
        return new boolean[]{((CheckBox) Screen.find(root, "Ziyaret analizi")).isChecked(),
                ((CheckBox) Screen.find(root, "Harita ve dış içerikler")).isChecked(),
                ((CheckBox) Screen.find(root, "Ürün ve fırsat bildirimleri")).isChecked()};
    }

    /** Lets the worker thread's last posts land, as they would in real time, then moves 15 s on. */
    private static void tick() throws InterruptedException {
        // The real 300 ms sleep gives a network worker thread time to finish and post back;
        // Screen.idle then runs those posts before the clock jump fires any later timers.
        Thread.sleep(300);
        Screen.idle();
        // Moving the paused main-looper clock 15 s runs every delayed task due in that span, which
        // is how these tests start the periodic poll and resend without waiting in real time.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    }

    /**
     * First launch shows the card; its edit button opens the preferences dialog, and dismissing
     * that dialog leaves the card. "Yalnızca gerekli" hides the card and stores a "custom" choice
     * with all three flags false on the server. A fresh activity does not show the card again.
     */
    @Test public void theConsentCardStoresTheChoiceAndDoesNotComeBack() throws Exception {
        launch();
        assertTrue(shows(CARD));
        Screen.click(activity, "Tercihleri düzenle");
        assertEquals("Çerez ve bildirim tercihleri", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissing without a button must leave the card up, or the next click would find
        // nothing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Screen.click(activity, "Yalnızca gerekli");
        assertFalse(shows(CARD));
        // Reading the server before the background send clears the flag could find no stored
        // choice yet.
        Screen.await(() -> !pending());
        JSONObject stored = store("/cerez-tercihleri");
        assertEquals("custom", stored.getString("choice"));
        assertFalse(stored.getBoolean("analytics") || stored.getBoolean("external") || stored.getBoolean("marketing"));
        // A full teardown followed by launch() builds a new activity, so only persisted state can
        // keep the card hidden.
        controller.pause().stop().destroy();
        launch();
        assertFalse(shows(CARD));
    }

    @Test public void thePreferencesDialogShowsSavesAndLinksToThePrivacyPage() throws Exception {
        launch();
        // Accepting everything first gives the dialog a known start: all three boxes checked.
        Screen.click(activity, "Tümüne izin ver");
        menu("Çerez ve bildirim tercihleri");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(boxes(dialog)[0] && boxes(dialog)[1] && boxes(dialog)[2]);
        ((CheckBox) Screen.find(dialog.getWindow().getDecorView(), "Harita ve dış içerikler")).setChecked(false);
        // The positive button saves: external becomes false, while analytics and enabled stay
        // true, and the change reaches the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertFalse(preferences().getBoolean("privacy-external", true));
        assertTrue(preferences().getBoolean("privacy-analytics", false) && preferences().getBoolean("enabled", false));
        Screen.await(() -> !pending());
        assertEquals(false, store("/cerez-tercihleri").getBoolean("external"));
        menu("Çerez ve bildirim tercihleri");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(boxes(dialog)[0] && !boxes(dialog)[1]);
        ((CheckBox) Screen.find(dialog.getWindow().getDecorView(), "Ziyaret analizi")).setChecked(false);
        // The negative button discards: analytics was unchecked in the dialog, yet the stored
        // preference stays true.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertTrue(preferences().getBoolean("privacy-analytics", false));
        menu("Çerez ve bildirim tercihleri");
        // The neutral button switches analytics and notifications off. Both are read with true as
        // the default, so the keys must actually be written as false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertFalse(preferences().getBoolean("privacy-analytics", true) || preferences().getBoolean("enabled", true));
        menu("Çerez ve bildirim tercihleri");
        // Held by reference: the automatic update check may put up its own dialog once the clock passes 1.8 s.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The privacy link loads the store's privacy page in the main WebView and closes the
        // dialog.
        Screen.find(dialog.getWindow().getDecorView(), "Gizlilik ve çerez bilgileri").performClick();
        Screen.idle();
        assertEquals(STORE + "/sayfa/gizlilik-ve-guvenlik", shadowOf(web()).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    /**
     * With the server stopped, accepting everything leaves the choice pending. After a restart,
     * one tick resends it, and marketing=true is then stored on the server.
     */
    @Test public void aChoiceMadeWithoutTheStoreStaysPendingAndTheTickSendsItLater() throws Exception {
        launch();
        Store.stop();
        Screen.click(activity, "Tümüne izin ver");
        // The real wait lets the failed send end on its worker thread before the flag is read.
        Thread.sleep(500);
        Screen.idle();
        assertTrue(pending());
        Store.start();
        tick();
        Screen.await(() -> !pending());
        assertTrue(store("/cerez-tercihleri").getBoolean("marketing"));
    }

    /**
     * After consent, a tick starts a poll that shows the balloon with a badge of 4. After 300 ms
     * the push counts as seen and the server's unread_count drops to 3. Closing the balloon and
     * ticking again shows the next push with the badge at 3. Its product button opens the product
     * page, and switching notifications off hides the badge.
     */
    @Test public void announcementsArePolledShownAsABalloonMarkedSeenAndOpened() throws Exception {
        launch();
        Screen.click(activity, "Tümüne izin ver");
        Screen.await(() -> !pending());
        tick();
        Screen.await(() -> shows(BALLOON));
        // The badge is taken as the second child of the bell's parent, so this depends on that
        // layout order.
        TextView badge = (TextView) ((android.view.ViewGroup) Screen.find(activity, "Bildirimler").getParent()).getChildAt(1);
        assertEquals("4", badge.getText().toString());
        assertTrue(badge.isShown());
        assertTrue(shows("NYAF kablo 1x6 mm²") && shows("Stoklarımız yenilendi.") && shows("Bildirim ürün görseli"));
        // 300 ms of display is what it takes for the shown push to be reported as seen.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Exceptions count as "not yet", so a failed request just keeps the wait going.
        Screen.await(() -> { try { return store("/ziyaretci/pushlar").getInt("unread_count") == 3; } catch (Exception e) { return false; } });
        Screen.click(activity, "Bildirimi kapat");
        assertFalse(shows(BALLOON));
        tick();
        Screen.await(() -> shows("LED projektör 50 W"));
        assertEquals("3", badge.getText().toString());
        // For 14 s after the second balloon is closed, no balloon reappears.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertFalse(shows(BALLOON));
        // The next poll may already fall within those 14 s, so the clock moves a second at a time until its balloon shows.
        Screen.await(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return shows(BALLOON); });
        Screen.click(activity, "Ürünü incele →");
        assertEquals(STORE + "/urun/urun-20", shadowOf(web()).getLastLoadedUrl());
        assertFalse(shows(BALLOON));
        menu("Çerez ve bildirim tercihleri");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertFalse(badge.isShown());
    }

    /**
     * No balloon appears while the consent card is up or after "Yalnızca gerekli" turns
     * notifications off. With notifications enabled, none appears while the "Destek" store page is
     * shown either. Back on "Ana sayfa", the next tick brings the balloon.
     */
    @Test public void noPollRunsWhileACardDialogOrStorePageIsUpOrNotificationsAreOff() throws Exception {
        launch();
        tick();
        Screen.click(activity, "Yalnızca gerekli");
        Screen.await(() -> !pending());
        tick();
        // Real sleeps between ticks give any poll's worker thread time to post, so a missing
        // balloon means no poll ran.
        Thread.sleep(500);
        tick();
        assertFalse(shows(BALLOON));
        // Notifications are enabled straight in preferences, so only the web page being in front
        // can be what holds the poll back.
        preferences().edit().putBoolean("enabled", true).apply();
        Screen.click(activity, "Destek");
        tick();
        Thread.sleep(500);
        tick();
        assertFalse(shows(BALLOON));
        Screen.click(activity, "Ana sayfa");
        tick();
        Screen.await(() -> shows(BALLOON));
    }

    @Test public void aPushThatIsNotAStoreProductPageIsNotShown() throws Exception {
        launch();
        Screen.click(activity, "Yalnızca gerekli");
        // The gate always answers true, the count callback does nothing and the image factory
        // returns an empty ImageView, so only showProduct's URL rule decides. A store campaign
        // page and a product on another host are both dropped; only a store "/urun/" page shows.
        ProductAnnouncements announcements = new ProductAnnouncements(activity, url -> {}, () -> true, count -> {},
                (android.widget.FrameLayout) web().getParent(), (url, name) -> new android.widget.ImageView(activity));
        // A one-element array lets the lambdas set the flag from inside.
        boolean[] seen = {false};
        announcements.showProduct(new JSONObject().put("id", "x").put("url", STORE + "/kampanyalar").put("name", "Kampanyalar"), () -> seen[0] = true);
        announcements.showProduct(new JSONObject().put("id", "y").put("url", "https://www.example.org/urun/a").put("name", "Dış"), () -> seen[0] = true);
        assertFalse(shows(BALLOON));
        announcements.showProduct(new JSONObject().put("id", "z").put("url", STORE + "/urun/urun-1").put("name", "İç"), () -> seen[0] = true);
        assertTrue(shows(BALLOON));
        // The seen callback only runs once the balloon has been up for 300 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(seen[0]);
    }

    /**
     * The shadow records each evaluateJavascript script with its callback, so the test can pick a
     * script and answer it.
     */
    @Config(shadows = ShadowScriptWebView.class)
    @Test public void aStorePageCookieFormIsMirroredAndItsLinksOpenTheDialog() {
        launch();
        Screen.click(activity, "Hesabım");
        // Finishing a customer panel page makes the app inject scripts; the form mirror is the one
        // whose text has "[name=marketing]", and the last such match is used.
        client().onPageFinished(web(), STORE + "/musteri/panel");
        ShadowScriptWebView page = Shadow.extract(web());
        int mirror = -1;
        for (int index = 0; index < page.scripts.size(); index++) if (page.scripts.get(index).contains("[name=marketing]")) mirror = index;
        // The reply is a JSON string that itself holds JSON, as evaluateJavascript returns
        // strings. analytics true, external false and marketing true end up stored as chosen, with
        // notifications enabled and nothing pending.
        page.callbacks.get(mirror).onReceiveValue("\"{\\\"analytics\\\":true,\\\"external\\\":false,\\\"marketing\\\":true}\"");
        assertTrue(preferences().getBoolean("privacy-chosen", false) && preferences().getBoolean("enabled", false));
        assertFalse(preferences().getBoolean("privacy-external", true) || pending());
        // A "null" reply means no form was read, and the app then injects a script that sends its
        // links to "/__app_preferences".
        page.callbacks.get(mirror).onReceiveValue("null");
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains("location.href='/__app_preferences'"));
        // The app consumes that URL (returns true) and opens the preferences dialog filled from
        // the mirrored values: boxes 0 and 2 checked, 1 unchecked.
        assertTrue(client().shouldOverrideUrlLoading(web(), request(STORE + "/__app_preferences", true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing() && boxes(dialog)[0] && !boxes(dialog)[1] && boxes(dialog)[2]);
        dialog.dismiss();
        Screen.idle();
        // A finished page whose fragment is "vitrin-footer-cerez" opens a new preferences dialog
        // by itself.
        client().onPageFinished(web(), STORE + "/sayfa/gizlilik#vitrin-footer-cerez");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
