/*
 * Exercises NativeCatalogView inside MainActivity against the local store server: home, category
 * and list pages, search, the filter dialog, product tabs, images, offline retry and link routing.
 * Most tests launch, act through Screen by content description, then wait for
 * catalogue().isLoading() to go false before reading currentUrl() or counting "Ürün: " cards. Two
 * tests call the static trimLogo and handles directly, with no activity needed.
 */
package tr.com.lanlavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** NativeCatalogView's jobs from MainActivity against the stand-in store, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends AppTest {

    /**
     * Home shows brand cards only for brands, root category cards only (no subcategory), two
     * banners, the three product tabs with "Tümünü gör", 12 product cards, the footer WebView on
     * "/mobil-footer" and the shop's announcement text.
     */
    @Test public void homeShowsCarouselsBannersProductTabsFooterAndTheAnnouncement() {
        launchLoaded();
        assertTrue(shows("Marka: Voltaş") && shows("Marka: Işıkçı") && !shows("Marka: Kablolar"));
        ViewFlipper banners = (ViewFlipper) Screen.find(activity, "Otomatik kampanya karuseli");
        assertEquals(2, banners.getChildCount());
        assertTrue(shows("Kategori: Kablolar") && !shows("Kategori: Enerji kabloları"));
        assertTrue(shows("Yeni gelenler") && shows("Çok satanlar") && shows("Seçili ürünler") && shows("Tümünü gör"));
        assertEquals(12, count("Ürün: "));
        WebView footer = (WebView) Screen.find(activity, "Site alt bilgileri");
        assertEquals(STORE + "/mobil-footer", shadowOf(footer).getLastLoadedUrl());
        assertTrue(shown().contains("Stand-in mağaza: 1000 TL üzeri siparişlerde ücretsiz kargo"));
    }

    /**
     * The categories tab lists root categories only, and "Tüm ürünler" opens the full list.
     */
    @Test public void theCategoriesTabShowsTheRootGridAndAllProducts() {
        launchLoaded();
        Screen.click(activity, "Kategoriler");
        Screen.await(() -> !catalogue().isLoading());
        assertTrue(shows("Kategori: Kablolar") && shows("Kategori: Priz ve anahtar") && !shows("Kategori: Sigortalar"));
        Screen.click(activity, "Tüm ürünler");
        assertEquals(STORE + "/urunler", catalogue().currentUrl());
    }

    /**
     * A category page lists its subcategories and 8 products, none from other categories; an
     * unknown slug shows the not-found state with a retry button.
     */
    @Test public void aCategoryPageShowsItsSubcategoriesTabsAndPreviewOrNotFound() {
        launchLoaded();
        Screen.click(activity, "Kategori: Kablolar");
        Screen.await(() -> !catalogue().isLoading());
        assertEquals(STORE + "/kategori/kablolar", catalogue().currentUrl());
        assertTrue(shows("Alt kategoriler") && shows("Enerji kabloları") && shows("Data kabloları"));
        assertEquals(8, count("Ürün: "));
        assertTrue(shows("Ürün: NYM kablo 3x1,5 mm²") && !shows("Ürün: LED panel 60x60 40 W"));
        open(STORE + "/kategori/yok-boyle");
        assertTrue(shows("Kategori bulunamadı") && shows("Yeniden dene"));
    }

    /**
     * The list shows a total of 28, a two-column grid and 20 cards per page. Quote-only products
     * say so instead of showing a price. "Daha fazla ürün" appends the remaining 8, one priced in
     * EUR, then disappears. A query with no matches shows the empty message.
     */
    @Test public void theProductListCountsPagesAndSaysWhenNothingMatches() {
        launchLoaded();
        open(STORE + "/urunler");
        assertTrue(shows("28 ürün"));
        assertEquals(2, AppTest.first(catalogue(), GridLayout.class).getColumnCount());
        assertEquals(20, count("Ürün: "));
        // The pattern needs a price on its own line written with a dot for thousands and a comma
        // for decimals, for example "1.250,00 TL".
        assertTrue(java.util.regex.Pattern.compile("\n[1-9]\\.[0-9]{3},[0-9]{2} TL\n").matcher(shown()).find());
        assertTrue(shown().contains("\nTeklif alın\nFiyat için teklif isteyin"));
        Screen.click(activity, "Daha fazla ürün");
        Screen.await(() -> count("Ürün: ") == 28);
        assertTrue(shown().contains(",50 EUR\n"));
        assertNull(Screen.find(activity, "Daha fazla ürün"));
        open(STORE + "/urunler?q=zzz");
        assertTrue(shown().contains("Aramanıza uygun ürün bulunamadı."));
    }

    /**
     * Search trims the input, so "  kablo " becomes q=kablo with 8 results. 101 characters set an
     * error on the field and leave the URL alone, so the limit is 100.
     */
    @Test public void searchOpensTheListForTheQueryAndRefusesLongOnes() {
        launchLoaded();
        EditText input = (EditText) Screen.find(activity, "Ürün ara");
        input.setText("  kablo ");
        Screen.click(activity, "Ara");
        Screen.await(() -> !catalogue().isLoading());
        assertEquals(STORE + "/urunler?q=kablo", catalogue().currentUrl());
        assertTrue(shows("8 ürün"));
        // The field is looked up again because navigation redraws the catalogue's views.
        EditText again = (EditText) Screen.find(activity, "Ürün ara");
        again.setText("x".repeat(101));
        Screen.click(activity, "Ara");
        assertEquals("En fazla 100 karakter", again.getError().toString());
        assertEquals(STORE + "/urunler?q=kablo", catalogue().currentUrl());
    }

    private AlertDialog filters() {
        Screen.click(activity, "Filtrele ve sırala");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The position is the spinner's adapter index. The spinner is found among the label's siblings
     * by a content description equal to the label.
     */
    private static void select(AlertDialog dialog, String label, int position) {
        android.view.ViewGroup form = (android.view.ViewGroup) Screen.find(dialog.getWindow().getDecorView(), label).getParent();
        for (int index = 0; index < form.getChildCount(); index++)
            if (form.getChildAt(index) instanceof Spinner && label.contentEquals(form.getChildAt(index).getContentDescription()))
                ((Spinner) form.getChildAt(index)).setSelection(position);
    }

    /**
     * Applying filters on "?q=kablo&page=2" keeps q, drops page and appends category_id, brand_id,
     * sort and stock in that order. The neutral clear button on a category page drops the brand
     * but keeps that category as category_id=1 on the list URL.
     */
    @Test public void theFilterDialogBuildsTheListQueryAndClearKeepsTheFixedCategory() {
        launchLoaded();
        open(STORE + "/urunler?q=kablo&page=2");
        AlertDialog dialog = filters();
        select(dialog, "Kategori", 5);
        select(dialog, "Marka", 3);
        select(dialog, "Stok", 1);
        select(dialog, "Sıralama", 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.await(() -> !catalogue().isLoading());
        assertEquals(STORE + "/urunler?q=kablo&category_id=5&brand_id=3&sort=price_desc&stock=in_stock", catalogue().currentUrl());
        assertTrue(shows("5 ürün"));
        open(STORE + "/kategori/kablolar?brand_id=3");
        filters().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertEquals(STORE + "/urunler?category_id=1", catalogue().currentUrl());
    }

    /**
     * Product pages are not drawn natively, so a card brings the WebView forward on the product
     * URL.
     */
    @Test public void aProductCardOpensItsPageInTheWebView() {
        launchLoaded();
        Screen.click(activity, "Ürün: Pano 24 modül");
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals(STORE + "/urun/urun-28", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * Card images arrive at 120 px wide. The brand logo is trimmed to 82x42, per the margin rule
     * tested below.
     */
    @Test public void imagesLoadAndBrandLogosAreTrimmed() {
        launchLoaded();
        ImageView card = (ImageView) Screen.find(activity, "Pano 24 modül");
        ImageView logo = (ImageView) Screen.find(activity, "Voltaş");
        Screen.await(() -> card.getDrawable() instanceof BitmapDrawable && logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        Bitmap trimmed = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(82, trimmed.getWidth());
        assertEquals(42, trimmed.getHeight());
    }

    /**
     * With no server, the catalogue says it cannot connect; retry loads once the server is back.
     * After 61 s on the clock, pause and resume reload the current list, passing through the
     * loading state.
     */
    @Test public void withoutTheStoreItSaysSoAndRetryLoadsOnceItAnswers() throws Exception {
        Store.stop();
        launchLoaded();
        assertTrue(shows("Kataloğa ulaşılamadı"));
        Store.start();
        Screen.click(activity, "Yeniden dene");
        Screen.await(() -> !catalogue().isLoading());
        assertTrue(shows("Tümünü gör"));
        open(STORE + "/urunler");
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause().resume();
        assertTrue(shows("Katalog yükleniyor…"));
        Screen.await(() -> !catalogue().isLoading());
        assertTrue(shows("28 ürün"));
    }

    /**
     * A banner pointing into the store stays in the catalogue. The second banner, shown after
     * showNext, points to another host and starts an ACTION_VIEW intent. A brand card opens its
     * category.
     */
    @Test public void bannerAndCarouselLinksStayInTheAppOrLeaveIt() {
        launchLoaded();
        Screen.click(activity, "Banner: Fırsatları gör");
        Screen.await(() -> !catalogue().isLoading());
        assertEquals(STORE + "/urunler?brand_id=2", catalogue().currentUrl());
        // Going back returns to home so the carousel exists again.
        activity.onBackPressed();
        Screen.await(() -> !catalogue().isLoading());
        ((ViewFlipper) Screen.find(activity, "Otomatik kampanya karuseli")).showNext();
        Screen.click(activity, "Banner: Üreticiye git");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/kablosan", view.getDataString());
        Screen.click(activity, "Marka: Işıkçı");
        assertEquals(STORE + "/kategori/aydinlatma", catalogue().currentUrl());
    }

    /**
     * From "/kategori/kablolar?q=nym&page=3", a tab keeps q, drops page and adds category_id=1
     * plus its own flag; a second tab replaces the first flag rather than adding to it. "Tümünü
     * gör" after "Yeni gelenler" goes to the list with sort=latest.
     */
    @Test public void productTabsReplaceEachOtherAndKeepTheCategory() {
        launchLoaded();
        open(STORE + "/kategori/kablolar?q=nym&page=3");
        Screen.click(activity, "Çok satanlar");
        assertEquals(STORE + "/kategori/kablolar?q=nym&category_id=1&bestsellers=1", catalogue().currentUrl());
        Screen.await(() -> !catalogue().isLoading());
        Screen.click(activity, "Seçili ürünler");
        assertEquals(STORE + "/kategori/kablolar?q=nym&category_id=1&featured=1", catalogue().currentUrl());
        Screen.await(() -> !catalogue().isLoading());
        Screen.click(activity, "Yeni gelenler");
        Screen.await(() -> !catalogue().isLoading());
        Screen.click(activity, "Tümünü gör");
        assertEquals(STORE + "/urunler?q=nym&category_id=1&sort=latest", catalogue().currentUrl());
    }

    /**
     * On a 100x50 transparent bitmap, the near-white box (x 10–89, y 5–39) counts as margin and
     * the faint red box (x 20–79, y 10–29) as content: 60x20 plus one pixel each side gives 62x22.
     * A lone black corner pixel gives width 2, because there is no room for a pixel on the left. A
     * blank bitmap comes back as the same instance.
     */
    @Test public void trimLogoCutsTransparentAndNearWhiteMarginsKeepingOnePixel() {
        Bitmap logo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.TRANSPARENT);
        for (int x = 10; x < 90; x++) for (int y = 5; y < 40; y++) logo.setPixel(x, y, Color.rgb(250, 250, 250));
        for (int x = 20; x < 80; x++) for (int y = 10; y < 30; y++) logo.setPixel(x, y, Color.argb(30, 200, 0, 0));
        Bitmap trimmed = NativeCatalogView.trimLogo(logo);
        assertEquals(62, trimmed.getWidth());
        assertEquals(22, trimmed.getHeight());
        Bitmap edge = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        edge.setPixel(0, 0, Color.BLACK);
        assertEquals(2, NativeCatalogView.trimLogo(edge).getWidth());
        Bitmap blank = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertTrue(NativeCatalogView.trimLogo(blank) == blank);
    }

    /**
     * Store root with or without a slash, the list, search, the category index and category pages
     * are drawn natively. Product pages, "/kategorilerim" (so the prefix must end on a path
     * boundary), admin paths, another host and plain http are not.
     */
    @Test public void handlesOnlyTheNativelyDrawnStorePages() {
        for (String url : new String[]{STORE, STORE + "/", STORE + "/urunler?q=a", STORE + "/arama", STORE + "/kategoriler", STORE + "/kategori/kablolar"})
            assertTrue(url, NativeCatalogView.handles(url));
        for (String url : new String[]{STORE + "/urun/urun-1", STORE + "/kategorilerim", STORE + "/admin", "https://www.example.org/urunler", "http://store.example/urunler"})
            assertTrue(url, !NativeCatalogView.handles(url));
    }
}
