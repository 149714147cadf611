package tr.com.lanlavik.mobile;

import java.net.URI;

final class NavigationPolicy {
    static final String ORIGIN = "https://store.example";

    static boolean owned(String url) {
        try {
            URI uri = URI.create(url);
            // Any userinfo, or a port other than 443, disqualifies the URL; malformed input
            // returns false.
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getRawUserInfo() == null
                && "store.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    static boolean internal(String url) {
        if (!owned(url)) return false;
        // Dot segments and doubled slashes are resolved first, as a browser resolves them, and
        // ".." segments above the root are dropped.
        String path = URI.create(url).normalize().getPath().replaceFirst("^(/\\.\\.)+(?=/|$)", "");
        // "/administrator" stays internal; only "/admin" and paths beneath it are excluded.
        return !path.equals("/admin") && !path.startsWith("/admin/");
    }

    static boolean external(String url) {
        // URLs on the store host are never external; admin paths there are not internal either,
        // so both checks reject them.
        if (owned(url)) return false;
        try {
            URI uri = URI.create(url);
            if (!"https".equals(uri.getScheme()) && !"tel".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())) return false;
            if ("https".equals(uri.getScheme()) && (uri.getHost() == null || uri.getRawUserInfo() != null)) return false;
            return true;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }
}
