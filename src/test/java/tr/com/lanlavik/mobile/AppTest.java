package tr.com.lanlavik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Launches MainActivity as Android would, with the stand-in store running, and reads its views. */
abstract class AppTest {
    static final String STORE = "https://store.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void startStore() throws Exception {
        Store.start();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches and waits until the catalogue has drawn its first page. */
    MainActivity launchLoaded() {
        launch();
        Screen.await(() -> !catalogue().isLoading());
        return activity;
    }

    static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = first(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        return null;
    }

    WebView web() { return first(activity.getWindow().getDecorView(), WebView.class); }
    NativeCatalogView catalogue() { return first(activity.getWindow().getDecorView(), NativeCatalogView.class); }
    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    String shown() { return Screen.text(activity); }
    boolean shows(String label) { return Screen.find(activity, label) != null; }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Opens the top bar's menu and picks the item with that title, as a user would. */
    void menu(String title) {
        Screen.click(activity, "Uygulama menüsü");
        MenuBuilder items = (MenuBuilder) ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int index = 0; index < items.size(); index++)
            if (title.contentEquals(items.getItem(index).getTitle())) items.performItemAction(items.getItem(index), 0);
    }
    /** Follows a link to url as the WebView would hand it over, and waits for a native page to draw. */
    void open(String url) {
        client().shouldOverrideUrlLoading(web(), request(url, true));
        Screen.await(() -> !catalogue().isLoading());
    }

    /** How many shown views in the catalogue have a content description that starts with prefix. */
    long count(String prefix) {
        return Screen.lines(catalogue()).stream().filter(line -> line.startsWith("[" + prefix)).count();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
