/*
 * Checks MainActivity's own behaviour under Robolectric: screen layout, tab marking, the top bar
 * and menu, and how its WebViewClient and WebChromeClient route links, popups, errors,
 * certificates, downloads, file choosers, asset requests and injected scripts. Each test calls
 * launch() (or launchLoaded()), then drives the client callbacks directly with request() objects
 * and reads the result from the shadows: last loaded URL, next started intent, latest toast or
 * dialog. marked() ties the tab bar's order and colour to the page on screen.
 */
package tr.com.lanlavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's own jobs: its screen, tabs, top bar, WebView routing, errors, back, files. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    /**
     * The selected tab's text colour; marked() compares against it exactly.
     */
    private static final int ORANGE = Color.rgb(245, 138, 0);

    /**
     * Checks the five tabs' order and labels, then returns the index of the orange one, or -1 when
     * no tab is marked.
     */
    private int marked() {
        String[] labels = {"Ana sayfa", "Kategoriler", "Teklif listem", "Hesabım", "Destek"};
        int found = -1;
        for (int index = 0; index < labels.length; index++) {
            // The bar is found through the "Destek" tab's parent, so it is located the same way as
            // the tab itself.
            View bar = (View) Screen.find(activity, "Destek").getParent();
            TextView tab = (TextView) ((android.view.ViewGroup) bar).getChildAt(index);
            assertEquals(labels[index], tab.getText().toString());
            if (tab.getCurrentTextColor() == ORANGE) found = index;
        }
        return found;
    }

    /**
     * At start, the offer strip is the first child of the content root's first child, and its text
     * contains its content description. The top bar with bell and menu is present, the home tab is
     * marked, and the catalogue sits in front while the WebView is GONE.
     */
    @Test public void startShowsOfferTopBarTabsAndCatalogueInFrontOfTheWeb() {
        launch();
        TextView offer = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(offer.isShown() && offer.getText().toString().contains(offer.getContentDescription()));
        assertTrue(shows("Uygulama üst barı") && shows("Bildirimler") && shows("Uygulama menüsü"));
        assertEquals(0, marked());
        assertEquals(View.VISIBLE, catalogue().getVisibility());
        assertEquals(View.GONE, web().getVisibility());
    }

    /**
     * "Teklif listem" loads a web page and marks tab 2. The bell loads notifications and marks no
     * tab. "Kategoriler" brings back the native view and marks tab 1. The discount shortcut opens
     * the discounted list, and the logo returns home, marking tab 0.
     */
    @Test public void tabsAndTopBarOpenNativeOrStorePagesAndMarkTheirTab() {
        launchLoaded();
        Screen.click(activity, "Teklif listem");
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(STORE + "/teklif-listem", shadowOf(web()).getLastLoadedUrl());
        assertEquals(2, marked());
        Screen.click(activity, "Bildirimler");
        assertEquals(STORE + "/bildirimler", shadowOf(web()).getLastLoadedUrl());
        assertEquals(-1, marked());
        Screen.click(activity, "Kategoriler");
        assertEquals(View.VISIBLE, catalogue().getVisibility());
        assertEquals(1, marked());
        Screen.click(activity, "Fiyatı düşen ürünler");
        assertEquals(STORE + "/urunler?discounted=1", catalogue().currentUrl());
        Screen.click(activity, "Örnek Mağaza ana sayfa");
        assertEquals(STORE, catalogue().currentUrl());
        assertEquals(0, marked());
    }

    @Test public void topBarMenuOpensPreferencesAndChecksForUpdates() {
        launch();
        menu("Çerez ve bildirim tercihleri");
        assertEquals("Çerez ve bildirim tercihleri", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu("Güncellemeleri kontrol et");
        assertEquals("Güncellemeler kontrol ediliyor…", toast());
    }

    /**
     * Store pages that are not native return false so the WebView loads them itself;
     * "/administrator" passes, so only an "/admin" path segment is refused. Native pages go to the
     * catalogue. Other hosts, tel: and mailto: start ACTION_VIEW. Admin sub-paths, a dot-segment
     * path resolving to admin, plain http and javascript: are refused with a toast.
     */
    @Test public void linksAreRoutedToTheWebViewTheCatalogueOtherAppsOrRefused() {
        launch();
        assertFalse(client().shouldOverrideUrlLoading(web(), request(STORE + "/musteri/panel", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request(STORE + "/administrator", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request(STORE + "/kategoriler", true)));
        assertEquals(STORE + "/kategoriler", catalogue().currentUrl());
        for (String outside : new String[]{"https://www.example.org/a", "tel:+902120000000", "mailto:satis@store.example"}) {
            assertTrue(client().shouldOverrideUrlLoading(web(), request(outside, true)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        for (String refused : new String[]{STORE + "/admin/urunler", STORE + "/urunler/../admin", "http://store.example/", "javascript:alert(1)"}) {
            assertTrue(client().shouldOverrideUrlLoading(web(), request(refused, true)));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Bu bağlantı güvenlik nedeniyle açılmadı.", toast());
        }
        // A subframe request to another host is left to the WebView.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://www.example.org/frame", false)));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, which reaches the app's "no app found" toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://www.example.org/b", true)));
        assertEquals("Bu bağlantıyı açacak uygulama bulunamadı.", toast());
    }

    /**
     * Without a user gesture, onCreateWindow returns false. With one, it hands back a WebView
     * through the transport. That popup's first navigation is loaded in the main WebView and the
     * popup is destroyed.
     */
    @Test public void popupsWithAGestureAreRoutedAndOthersRefused() {
        launch();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web().new WebViewTransport();
        assertFalse(chrome.onCreateWindow(web(), false, false, message));
        assertTrue(chrome.onCreateWindow(web(), false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(STORE + "/sayfa/kargo", true)));
        assertEquals(STORE + "/sayfa/kargo", shadowOf(web()).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    /**
     * A subresource error and a main-frame 404 leave the page up, while a main-frame 503 shows the
     * error screen. Retry reloads the page that failed, not the URL started in between. A later
     * main-frame network error shows the screen again.
     */
    @Test public void aPageErrorShowsTheErrorScreenAndRetryLoadsItAgain() {
        launch();
        Screen.click(activity, "Destek");
        String page = STORE + "/iletisim";
        client().onPageStarted(web(), page, null);
        client().onReceivedError(web(), request(STORE + "/css/site.css", false), null);
        assertFalse(shows("Bağlantı kurulamadı"));
        client().onReceivedHttpError(web(), request(page, true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertFalse(shows("Bağlantı kurulamadı"));
        client().onReceivedHttpError(web(), request(page, true), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertTrue(shows("Bağlantı kurulamadı"));
        client().onPageStarted(web(), "https://www.example.org/", null);
        Screen.click(activity, "Tekrar dene");
        assertFalse(shows("Bağlantı kurulamadı"));
        assertEquals(page, shadowOf(web()).getLastLoadedUrl());
        client().onReceivedError(web(), request(page, true), null);
        assertTrue(shows("Bağlantı kurulamadı"));
    }

    /**
     * The handler's proceed() throws, so the test fails if the app ever proceeds past an untrusted
     * certificate; cancel() must be called and the error screen shown.
     */
    @Test public void certificateErrorsAreCancelled() {
        launch();
        Screen.click(activity, "Destek");
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { throw new AssertionError("proceeded"); }
        };
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, STORE + "/iletisim"));
        assertTrue(cancelled[0]);
        assertTrue(shows("Bağlantı kurulamadı"));
    }

    /**
     * Back goes from a native subpage to home, from the error screen to the catalogue, and through
     * WebView history. With no history left, it goes to native home, where it asks before leaving.
     * The negative button keeps the activity; the positive button finishes it.
     */
    @Test public void backGoesThroughCatalogueErrorAndWebHistoryThenOffersExit() {
        launch();
        Screen.click(activity, "Kategoriler");
        activity.onBackPressed();
        assertEquals(STORE, catalogue().currentUrl());
        assertEquals(0, marked());
        Screen.click(activity, "Destek");
        client().onReceivedError(web(), request(STORE + "/iletisim", true), null);
        activity.onBackPressed();
        assertFalse(shows("Bağlantı kurulamadı"));
        assertEquals(View.VISIBLE, catalogue().getVisibility());
        Screen.click(activity, "Hesabım");
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, catalogue().getVisibility());
        assertEquals(STORE, catalogue().currentUrl());
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uygulamadan çıkılsın mı?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * After recreation, a native page comes back in the catalogue, while a web page with history
     * comes back in the WebView with "Destek" (tab 4) marked.
     */
    @Test public void recreationBringsBackTheNativeOrTheWebPage() {
        launch();
        Screen.click(activity, "Kategoriler");
        controller.recreate();
        activity = controller.get();
        assertEquals(STORE + "/kategoriler", catalogue().currentUrl());
        assertEquals(View.VISIBLE, catalogue().getVisibility());
        Screen.click(activity, "Destek");
        shadowOf(web()).pushEntryToHistory(STORE + "/iletisim");
        controller.recreate();
        activity = controller.get();
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(View.GONE, catalogue().getVisibility());
        assertEquals(4, marked());
    }

    @Test public void aStoreFileIsFetchedWithThePageCookiesAndSavedWhereTheUserChose() throws Exception {
        launch();
        // Visiting the server sets a visitor cookie; copying it into CookieManager gives the
        // download the same cookies a page would have.
        java.net.HttpURLConnection visit = (java.net.HttpURLConnection) new java.net.URL(STORE + "/ziyaretci/pushlar").openConnection();
        android.webkit.CookieManager.getInstance().setCookie(STORE, visit.getHeaderField("Set-Cookie"));
        visit.disconnect();
        android.webkit.DownloadListener downloads = shadowOf(web()).getDownloadListener();
        // The Content-Disposition filename becomes the save dialog's title. Once a destination is
        // returned, the app fetches the file and writes it there, and the bytes must include a
        // known CSV row.
        downloads.onDownloadStart(STORE + "/fiyat-listeleri/voltas.csv", "Test", "attachment; filename=\"voltas.csv\"", "text/csv", 0);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("voltas.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://documents/voltas.csv");
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        // Writes to this content URI land in the byte buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(destination));
        Screen.await(() -> "Dosya kaydedildi.".equals(toast()));
        assertTrue(saved.toString("UTF-8").contains("LNV-1015;Otomatik sigorta C16;"));

        // A store URL serving HTML ends with the failure toast instead of saving.
        downloads.onDownloadStart(STORE + "/fiyat-listeleri", "Test", null, "text/html", 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(destination));
        Screen.await(() -> toast().startsWith("Dosya indirilemedi."));
        // A file on another host is handed to other apps with ACTION_VIEW.
        downloads.onDownloadStart("https://files.example.org/katalog.pdf", "Test", null, "application/pdf", 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The shadow lets the anonymous FileChooserParams below be built under Robolectric.
     */
    @Config(shadows = ShadowFileChooserParams.class)
    @Test public void theFileChooserAnswersThePageOnceWithThePickedFiles() {
        launch();
        // Two slots so that a second delivery would be recorded rather than lost; calls counts
        // deliveries.
        Uri[][] answers = new Uri[2][];
        int[] calls = {0};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/pdf", "image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Multiple mode with two accept types becomes an OPEN_DOCUMENT intent carrying both MIME
        // types and EXTRA_ALLOW_MULTIPLE.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), value -> answers[calls[0]++] = value, params));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(2, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://documents/teklif.pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // The second result, a cancel, must not answer the page again; exactly one call with the
        // picked file is expected.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, calls[0]);
        assertEquals(file, answers[0][0]);
    }

    /**
     * The quote product picker's script and style are served from assets with status 200 and their
     * MIME types, but only for those two store paths; the same path on another host, or another
     * store script, returns null so the network is used.
     */
    @Test public void thePickerFilesAreServedFromAssetsForStorePagesOnly() throws Exception {
        launch();
        WebResourceResponse script = client().shouldInterceptRequest(web(), request(STORE + "/js/quote-product-picker.js", false));
        assertEquals(200, script.getStatusCode());
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(new String(script.getData().readAllBytes(), StandardCharsets.UTF_8).contains("[data-quote-picker-open]"));
        WebResourceResponse style = client().shouldInterceptRequest(web(), request(STORE + "/css/quote-product-picker.css", false));
        assertEquals("text/css", style.getMimeType());
        assertEquals(200, style.getStatusCode());
        assertNull(client().shouldInterceptRequest(web(), request("https://cdn.example.org/js/quote-product-picker.js", false)));
        assertNull(client().shouldInterceptRequest(web(), request(STORE + "/js/site.js", false)));
    }

    /**
     * A page on another host gets no script. A store contact page gets its script at
     * commit-visible, and a finished store page gets the "/__app_preferences" link script.
     * clearHistory has been called by the end.
     */
    @Test public void storefrontScriptsAreSentForStorePagesOnly() {
        launch();
        Screen.click(activity, "Destek");
        client().onPageFinished(web(), "https://www.example.org/");
        assertNull(shadowOf(web()).getLastEvaluatedJavascript());
        client().onPageCommitVisible(web(), STORE + "/iletisim");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains(".contact-page h1"));
        client().onPageFinished(web(), STORE + "/teklif-listem");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("/__app_preferences"));
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }
}
