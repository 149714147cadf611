/*
 * Stand-in for the two servers that the app calls and that cannot be had here: the store
 * (https://store.example) and the update server (https://demo-shop.example). It is not the real
 * store: it is a small HTTPS proxy target for tests and local runs. The app's JVM names it as its
 * https.proxyHost/https.proxyPort; it answers CONNECT, speaks TLS with the build's certificate for
 * both hosts, and serves each request by its Host from stubs/store-data.json, stubs/images and the
 * update files that the build packages.
 *
 * Run: java -cp target/stub/json.jar stubs/StoreStub.java <port> target/stub
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.Collator;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;
import org.json.*;

public class StoreStub {
    static final String UPDATES = "https://demo-shop.example";
    static final Locale TR = new Locale("tr", "TR");
    static final int PAGE_SIZE = 20;
    static final Path DATA = Path.of("stubs");
    static Path updates;
    static JSONObject data;
    static final Map<String, Visitor> visitors = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    static final class Visitor {
        final String csrf = token();
        boolean allowed;
        final Set<String> seen = ConcurrentHashMap.newKeySet();
        JSONObject consent;
    }

    record Request(String method, String host, String path, Map<String, String> query,
                   Map<String, String> headers, String body) {}

    record Response(int status, String type, byte[] body, Map<String, String> headers) {
        Response(int status, String type, byte[] body) { this(status, type, body, new LinkedHashMap<>()); }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path stub = Path.of(args[1]);
        updates = stub.resolve("updates");
        data = new JSONObject(Files.readString(DATA.resolve("store-data.json")));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(stub.resolve("store.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("StoreStub listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> tunnel(socket, tls.getSocketFactory()), "stub-connection").start();
            }
        }
    }

    /** Answers the proxy's CONNECT, then serves requests over TLS until the client closes. */
    static void tunnel(Socket socket, SSLSocketFactory factory) {
        try (socket) {
            InputStream raw = socket.getInputStream();
            String connect = readHead(raw);
            if (connect == null || !connect.startsWith("CONNECT ")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            try (SSLSocket secure = (SSLSocket) factory.createSocket(socket, "localhost", socket.getPort(), true)) {
                secure.setUseClientMode(false);
                InputStream input = new BufferedInputStream(secure.getInputStream());
                OutputStream output = new BufferedOutputStream(secure.getOutputStream());
                for (Request request; (request = read(input)) != null; ) {
                    Response response;
                    try {
                        response = "demo-shop.example".equals(request.host()) ? updates(request) : store(request);
                    } catch (Exception error) {
                        response = json(500, new JSONObject().put("message", String.valueOf(error)));
                    }
                    write(output, response);
                }
            }
        } catch (IOException ignored) {
        }
    }

    static String readHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = input.read()) != -1; ) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n')
                return head.toString(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static Request read(InputStream input) throws IOException {
        String head = readHead(input);
        if (head == null) return null;
        String[] lines = head.split("\r\n");
        String[] start = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int index = 1; index < lines.length; index++) {
            int colon = lines[index].indexOf(':');
            if (colon > 0) headers.put(lines[index].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[index].substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        String body = new String(input.readNBytes(length), StandardCharsets.UTF_8);
        URI target = URI.create(start[1]);
        Map<String, String> query = new LinkedHashMap<>();
        if (target.getRawQuery() != null) {
            for (String pair : target.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals < 0) continue;
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String host = headers.getOrDefault("host", "").replaceFirst(":443$", "");
        return new Request(start[0], host, target.getPath(), query, headers, body);
    }

    static void write(OutputStream output, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status() + " " + reason(response.status()) + "\r\n");
        head.append("Content-Type: ").append(response.type()).append("\r\n");
        head.append("Content-Length: ").append(response.body().length).append("\r\n");
        response.headers().forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        output.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        output.write(response.body());
        output.flush();
    }

    static String reason(int status) {
        return switch (status) {
            case 200 -> "OK"; case 302 -> "Found"; case 404 -> "Not Found"; case 419 -> "Page Expired";
            default -> "Status";
        };
    }

    static Response json(int status, Object body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Response redirect(String location) {
        Response response = new Response(302, "text/html; charset=utf-8", new byte[0]);
        response.headers().put("Location", location);
        return response;
    }

    static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // ---- store.example ----

    static Response store(Request request) throws Exception {
        String path = request.path();
        String session = cookie(request.headers().get("cookie"), "ziyaretci_oturumu");
        Visitor visitor = session == null ? null : visitors.get(session);
        boolean fresh = visitor == null;
        if (fresh) {
            session = token();
            visitor = new Visitor();
            visitors.put(session, visitor);
        }
        Response response = route(request, path, visitor, fresh);
        if (fresh) response.headers().put("Set-Cookie", "ziyaretci_oturumu=" + session + "; Path=/; Secure; HttpOnly");
        return response;
    }

    static Response route(Request request, String path, Visitor visitor, boolean fresh) throws Exception {
        boolean get = "GET".equals(request.method());
        if ("POST".equals(request.method()) && (fresh || !visitor.csrf.equals(request.headers().get("x-csrf-token"))))
            return json(419, new JSONObject().put("message", "CSRF token mismatch."));
        if (get && "/mobil-api/v1/katalog".equals(path)) return json(200, catalog());
        if (get && "/mobil-api/v1/urunler".equals(path)) return json(200, products(request.query()));
        if (get && path.startsWith("/images/")) return image(path.substring("/images/".length()));
        if (get && "/ziyaretci/pushlar".equals(path)) return json(200, pushes(visitor));
        if ("/ziyaretci/push-tercihi".equals(path) && !get) {
            visitor.allowed = new JSONObject(request.body()).getBoolean("enabled");
            return json(200, new JSONObject().put("allowed", visitor.allowed));
        }
        if ("/ziyaretci/pushlar/goruldu".equals(path) && !get) {
            JSONArray ids = new JSONObject(request.body()).getJSONArray("ids");
            for (int index = 0; index < ids.length(); index++) visitor.seen.add(ids.getString(index));
            return json(200, new JSONObject().put("unread_count", unread(visitor).size()));
        }
        if ("/cerez-tercihleri".equals(path)) {
            if (get) return visitor.consent == null ? json(404, new JSONObject().put("message", "Tercih yok.")) : json(200, visitor.consent);
            JSONObject choice = new JSONObject(request.body());
            visitor.consent = new JSONObject().put("choice", choice.getString("choice"))
                    .put("analytics", choice.optBoolean("analytics")).put("external", choice.optBoolean("external"))
                    .put("marketing", choice.optBoolean("marketing"));
            String back = choice.optString("return_to", "/");
            return redirect(back.startsWith("/") && !back.startsWith("//") ? back : "/");
        }
        if (get && "/mobil-footer".equals(path)) return footer();
        if (get && "/fiyat-listeleri".equals(path)) return priceListPage();
        if (get && path.startsWith("/fiyat-listeleri/")) return priceList(path.substring("/fiyat-listeleri/".length()), fresh);
        return new Response(404, "text/html; charset=utf-8", "<h1>Sayfa bulunamadı</h1>".getBytes(StandardCharsets.UTF_8));
    }

    static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    static JSONObject catalog() {
        JSONObject catalog = new JSONObject().put("announcement_text", data.getString("announcement_text"));
        JSONArray categories = new JSONArray();
        for (JSONObject category : list("categories"))
            categories.put(new JSONObject().put("id", category.get("id")).put("slug", category.get("slug"))
                    .put("name", category.get("name")).put("parent_id", category.opt("parent_id") == null ? JSONObject.NULL : category.get("parent_id"))
                    .put("image_url", category.get("image_url")));
        JSONArray brands = new JSONArray();
        for (JSONObject brand : list("brands")) brands.put(new JSONObject().put("id", brand.get("id")).put("name", brand.get("name")));
        return catalog.put("categories", categories).put("brands", brands)
                .put("showcase_items", data.getJSONArray("showcase_items"))
                .put("home_banners", data.getJSONArray("home_banners"))
                .put("mobile_home", data.getJSONObject("mobile_home"));
    }

    static List<JSONObject> list(String name) {
        JSONArray array = data.getJSONArray(name);
        return IntStream.range(0, array.length()).mapToObj(array::getJSONObject).collect(Collectors.toList());
    }

    /** A category and every category below it. */
    static Set<Integer> subtree(int root) {
        Set<Integer> ids = new HashSet<>(List.of(root));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject category : list("categories"))
                if (!category.isNull("parent_id") && ids.contains(category.getInt("parent_id"))) grew |= ids.add(category.getInt("id"));
        }
        return ids;
    }

    static JSONObject products(Map<String, String> query) {
        Stream<JSONObject> rows = list("products").stream();
        String q = query.getOrDefault("q", "").trim().toLowerCase(TR);
        if (!q.isEmpty()) rows = rows.filter(p -> p.getString("name").toLowerCase(TR).contains(q) || p.getString("stock_code").toLowerCase(TR).contains(q));
        if (query.containsKey("category_id")) {
            Set<Integer> ids = subtree(Integer.parseInt(query.get("category_id")));
            rows = rows.filter(p -> ids.contains(p.getInt("category_id")));
        }
        if (query.containsKey("brand_id")) rows = rows.filter(p -> query.get("brand_id").equals(String.valueOf(p.get("brand_id"))));
        if ("in_stock".equals(query.get("stock"))) rows = rows.filter(p -> p.getBoolean("in_stock"));
        if ("out_of_stock".equals(query.get("stock"))) rows = rows.filter(p -> !p.getBoolean("in_stock"));
        if ("1".equals(query.get("discounted"))) rows = rows.filter(p -> !p.isNull("old_price") && !p.isNull("price") && p.getDouble("old_price") > p.getDouble("price"));
        if ("1".equals(query.get("bestsellers"))) rows = rows.filter(p -> p.getInt("sales") > 0);
        if ("1".equals(query.get("featured"))) rows = rows.filter(p -> p.getBoolean("featured"));
        Comparator<JSONObject> byPrice = Comparator.comparing(p -> p.isNull("price") ? null : p.getDouble("price"), Comparator.nullsLast(Comparator.<Double>naturalOrder()));
        Comparator<JSONObject> latest = Comparator.comparing((JSONObject p) -> p.getInt("id")).reversed();
        String sort = query.getOrDefault("sort", "1".equals(query.get("bestsellers")) ? "bestsellers" : "recommended");
        Comparator<JSONObject> order = switch (sort) {
            case "price_asc" -> byPrice;
            case "price_desc" -> Comparator.comparing(p -> p.isNull("price") ? null : p.getDouble("price"), Comparator.nullsLast(Comparator.<Double>reverseOrder()));
            case "name_asc" -> Comparator.comparing(p -> p.getString("name"), Collator.getInstance(TR));
            case "latest" -> latest;
            case "bestsellers" -> Comparator.comparing((JSONObject p) -> p.getInt("sales")).reversed().thenComparing(latest);
            default -> Comparator.comparing((JSONObject p) -> !p.getBoolean("featured"))
                    .thenComparing(Comparator.comparing((JSONObject p) -> p.getInt("sales")).reversed());
        };
        List<JSONObject> found = rows.sorted(order).collect(Collectors.toList());
        int lastPage = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JSONArray products = new JSONArray();
        for (JSONObject product : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE)))
            products.put(new JSONObject().put("name", product.get("name")).put("slug", product.get("slug"))
                    .put("brand", brand(product.getInt("brand_id"))).put("image_url", product.get("image_url"))
                    .put("in_stock", product.get("in_stock")).put("price", product.isNull("price") ? JSONObject.NULL : product.get("price"))
                    .put("currency", product.get("currency")).put("unit", product.get("unit")));
        return new JSONObject().put("products", products).put("total", found.size()).put("last_page", lastPage);
    }

    static Object brand(int id) {
        return list("brands").stream().filter(b -> b.getInt("id") == id).findFirst().map(b -> b.get("name")).orElse(JSONObject.NULL);
    }

    static Response image(String name) throws IOException {
        Path file = DATA.resolve("images").resolve(name).normalize();
        if (!file.startsWith(DATA.resolve("images")) || !Files.isRegularFile(file)) return new Response(404, "text/plain", new byte[0]);
        return new Response(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file));
    }

    static List<JSONObject> unread(Visitor visitor) {
        return list("pushes").stream().filter(p -> !visitor.seen.contains(p.getString("id"))).collect(Collectors.toList());
    }

    static JSONObject pushes(Visitor visitor) {
        List<JSONObject> unread = visitor.allowed ? unread(visitor) : List.of();
        return new JSONObject().put("allowed", visitor.allowed).put("csrf_token", visitor.csrf)
                .put("unread_count", unread.size()).put("pushes", new JSONArray(unread));
    }

    /** The footer page that the app's home page embeds, with links to the root categories. */
    static Response footer() {
        StringBuilder page = new StringBuilder("<footer id=\"vitrin-footer\"><nav>");
        for (JSONObject category : list("categories"))
            if (category.isNull("parent_id")) page.append("<a href=\"/kategori/").append(category.getString("slug")).append("\">").append(category.getString("name")).append("</a>");
        page.append("</nav><a href=\"/fiyat-listeleri\">Fiyat listeleri</a><a href=\"/iletisim\">İletişim</a>")
                .append("<a href=\"/sayfa/gizlilik-ve-guvenlik#vitrin-footer-cerez\">Çerez tercihleri</a></footer>");
        return new Response(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The store's price list page: one link a brand, each to that brand's list. */
    static Response priceListPage() {
        StringBuilder page = new StringBuilder("<main class=\"price-lists-page\"><h1>Fiyat listeleri</h1>");
        for (JSONObject brand : list("brands"))
            page.append("<div class=\"price-list-brand-card\"><strong>").append(brand.getString("name"))
                    .append("</strong><a class=\"btn\" href=\"/fiyat-listeleri/").append(brand.getString("slug")).append(".csv\">İndir</a></div>");
        return new Response(200, "text/html; charset=utf-8", page.append("</main>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A brand's price list, for visitors with a session only, computed from its products. */
    static Response priceList(String file, boolean fresh) {
        if (fresh) return redirect("/musteri/giris");
        Optional<JSONObject> brand = list("brands").stream().filter(b -> (b.getString("slug") + ".csv").equals(file)).findFirst();
        if (brand.isEmpty()) return new Response(404, "text/html; charset=utf-8", "<h1>Liste bulunamadı</h1>".getBytes(StandardCharsets.UTF_8));
        StringBuilder csv = new StringBuilder("stok_kodu;urun;fiyat;para_birimi;birim\n");
        for (JSONObject product : list("products"))
            if (product.getInt("brand_id") == brand.get().getInt("id"))
                csv.append(product.getString("stock_code")).append(';').append(product.getString("name")).append(';')
                        .append(product.isNull("price") ? "" : product.get("price")).append(';')
                        .append(product.getString("currency")).append(';').append(product.getString("unit")).append('\n');
        Response response = new Response(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
        response.headers().put("Content-Disposition", "attachment; filename=\"" + file + "\"");
        return response;
    }

    // ---- demo-shop.example ----

    static final Pattern UPDATE_FILE = Pattern.compile("demo-shop-[0-9]+(?:\\.[0-9]+){1,3}\\.apk");
    static final Pattern BADGING = Pattern.compile("package: name='([^']+)' versionCode='([0-9]+)' versionName='([^']+)'");

    static Response updates(Request request) throws Exception {
        String path = request.path();
        if ("/downloads/demo-shop-android.json".equals(path)) {
            JSONObject newest = null;
            try (Stream<Path> files = Files.list(updates)) {
                for (Path file : files.filter(f -> UPDATE_FILE.matcher(f.getFileName().toString()).matches()).collect(Collectors.toList())) {
                    JSONObject manifest = describe(file);
                    if (newest == null || manifest.getLong("version_code") > newest.getLong("version_code")) newest = manifest;
                }
            }
            return newest == null ? json(404, new JSONObject().put("message", "Güncelleme yok.")) : json(200, newest);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/downloads/" + name) && UPDATE_FILE.matcher(name).matches() && Files.isRegularFile(updates.resolve(name)))
            return new Response(200, "application/vnd.android.package-archive", Files.readAllBytes(updates.resolve(name)));
        return json(404, new JSONObject().put("message", "Bulunamadı."));
    }

    /** The update manifest of one archive: its package and version as aapt reads them, its size and hash. */
    static JSONObject describe(Path file) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.toString()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher matcher = BADGING.matcher(badging);
        if (!matcher.find()) throw new IOException("Unreadable archive " + file);
        byte[] bytes = Files.readAllBytes(file);
        return new JSONObject().put("package_name", matcher.group(1)).put("version_code", Long.parseLong(matcher.group(2)))
                .put("version_name", matcher.group(3)).put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("download_url", UPDATES + "/downloads/" + file.getFileName());
    }
}
