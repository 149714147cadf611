/*
 * Checks NavigationPolicy's three answers for fixed URLs, asserting owned, internal and external
 * separately, so a failure message names both the URL and the predicate that disagreed.
 */
package tr.com.lanlavik.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which URLs are the store's (owned), open in the app (internal), or may leave it (external). */
public class NavigationPolicyTest {
    private static void check(String url, boolean owned, boolean internal, boolean external) {
        assertEquals(url + " owned", owned, NavigationPolicy.owned(url));
        assertEquals(url + " internal", internal, NavigationPolicy.internal(url));
        assertEquals(url + " external", external, NavigationPolicy.external(url));
    }

    /**
     * Host case and an explicit :443 still count as the store. Paths are judged after resolving
     * dot segments, so /urunler/../administrator stays internal while /urunler/../admin, //admin
     * and /../admin are owned but kept out of the app.
     */
    @Test public void storePagesAreInternalAndAdminPagesAreNeither() {
        check("https://store.example", true, true, false);
        check("https://STORE.example:443/urunler", true, true, false);
        check("https://store.example/administrator", true, true, false);
        check("https://store.example/urunler/../administrator", true, true, false);
        check("https://store.example/admin", true, false, false);
        check("https://store.example/admin/urunler?x=1", true, false, false);
        check("https://store.example/urunler/../admin", true, false, false);
        check("https://store.example//admin/urunler", true, false, false);
        check("https://store.example/../admin", true, false, false);
    }

    @Test public void otherHostsPortsSchemesAndUserInfoAreNotTheStore() {
        // A store URL only counts as the store with https, no user info and the default port. Some
        // of the rest may leave the app and some may not: port 8443, a longer host, tel: and
        // mailto: are external, while user info, plain http, intent: and an unparsable host are
        // none of the three.
        check("https://store.example:8443/", false, false, true);
        check("https://user@store.example/", false, false, false);
        check("http://store.example/", false, false, false);
        check("https://store.example.evil.example/", false, false, true);
        check("tel:+902120000000", false, false, true);
        check("mailto:satis@store.example", false, false, true);
        check("intent://scan#Intent;end", false, false, false);
        check("https://bad host/", false, false, false);
    }
}
