/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK it names,
 * verifies it and hands it to the Android package installer. check runs fetch and validate on one
 * worker thread and posts the outcome to the main thread, which may offer a dialog. download
 * streams the file to a temporary cache file, runs verify, then renames it. install re-verifies
 * the file and commits it through a PackageInstaller session, and ResultReceiver handles the
 * result. The busy flag, written from main-thread callbacks, allows only one operation at a time,
 * and the owner must call resume, pause and destroy with the activity lifecycle.
 */
package tr.com.lanlavik.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTPS üzerinden yayınlanan, SHA-256 özeti ve paket imzası doğrulanan APK güncellemeleri.
 * Satıcı uygulamasında istekler WebView oturum çereziyle yapılır.
 * Android kurulum onayını kullanıcı kendisi verir.
 */
public final class AppUpdates {
    private static final String ORIGIN = "https://demo-shop.example";
    /**
     * Upper bound for the manifest's size field: 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private static final long MAX_BYTES = 100L * 1024L * 1024L;
    /**
     * Weak so a finished controller can be collected; each constructor replaces it, so only the
     * newest instance receives installer results.
     */
    private static WeakReference<AppUpdates> active = new WeakReference<>(null);

    private final Activity activity;
    private final boolean seller;
    private final String endpoint;
    private final SharedPreferences preferences;
    /**
     * One thread serializes network, file and installer work; destroy's shutdownNow interrupts it,
     * and the download loop checks for that interrupt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by resume and removed by pause, so an automatic check is never scheduled past pause;
     * false keeps the six-hour throttle in force.
     */
    private final Runnable automatic = () -> check(false);

    /**
     * Manifest of the verified APK in the cache; set after a download, read by install, cleared by
     * ResultReceiver on a final status.
     */
    private JSONObject pending;
    /**
     * Marks a trip to the unknown-sources settings screen so the next resume tries the install
     * instead of scheduling a check.
     */
    private boolean permissionRequested;
    private AlertDialog dialog;
    /**
     * Volatile because the worker's download loop reads it off the main thread.
     */
    private volatile boolean closed;
    private boolean resumed;
    private boolean busy;

    public AppUpdates(Activity activity, boolean seller) {
        this.activity = activity;
        this.seller = seller;
        // Seller builds query an authenticated admin endpoint; other builds read a static JSON
        // file.
        endpoint = ORIGIN + (seller ? "/admin/seller-api/update" : "/downloads/demo-shop-android.json");
        preferences = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
        active = new WeakReference<>(this);
    }

    public void resume(boolean automaticCheckAllowed) {
        resumed = true;
        // Coming back from the settings screen: install if permission is now granted, otherwise
        // report it, and skip the automatic check for this resume.
        if (permissionRequested) {
            permissionRequested = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                install();
            } else {
                toast("Yükleme izni verilmedi. Güncelleme kurulmadı.");
            }
            return;
        }
        // Only non-seller builds check automatically; the 1.8 second delay is cancelled by pause
        // if the screen leaves first.
        if (automaticCheckAllowed && !seller) {
            mainHandler.postDelayed(automatic, 1_800L);
        }
    }

    public void pause() {
        resumed = false;
        mainHandler.removeCallbacks(automatic);
    }

    public void destroy() {
        // Set first so the worker loop and later toasts see the shutdown before the executor is
        // interrupted.
        closed = true;
        pause();
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
        // Cleared only if it still points here, so a newer instance's registration survives an
        // older instance's destroy.
        if (active.get() == this) active.clear();
    }

    private long installedCode() throws Exception {
        return code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    }

    @SuppressWarnings("deprecation")
    private static long code(PackageInfo info) {
        // API 28+ reads the long version code; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private void toast(String message) {
        if (!closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * UI is shown only between resume and pause while the activity is alive and destroy has not
     * run.
     */
    private boolean visible() {
        return !closed && !activity.isFinishing()
                && !activity.isDestroyed()
                && resumed;
    }

    public void check(boolean interactive) {
        // Seller builds check only when the user asks.
        if (seller && !interactive) return;
        if (busy) { if (interactive) toast("Güncelleme işlemi sürüyor."); return; }
        long now = System.currentTimeMillis();
        long last = preferences.getLong("last-check", 0L);
        // Throttles automatic checks to one per 21,600,000 ms (six hours). The now >= last guard
        // lets a check run if the clock moved back: last = 1,000,000 and now = 900,000 proceeds.
        if (!interactive && now >= last && now - last < 21_600_000L) return;
        busy = true;
        // Stored before the request, so a failed check also counts toward the throttle.
        preferences.edit().putLong("last-check", now).apply();
        if (interactive) toast("Güncellemeler kontrol ediliyor…");
        worker.execute(() -> {
            try {
                JSONObject manifest = fetch();
                // validate throws on a foreign or malformed manifest and returns true only when
                // version_code exceeds the installed code.
                boolean newer = validate(manifest, activity.getPackageName(), installedCode(), seller);
                mainHandler.post(() -> {
                    // Reset before the visibility test so a hidden screen does not leave later
                    // checks blocked.
                    busy = false;
                    if (!visible()) return;
                    if (newer) {
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle("Yeni sürüm hazır")
                                .setMessage("Demo Shop " + manifest.optString("version_name")
                                        + "\nGüncellemeyi indirip mevcut uygulamanın üzerine kurabilirsiniz. "
                                        + "Android kurulum onayınızı isteyecek.")
                                .setNegativeButton("Daha sonra", null)
                                .setPositiveButton("Güncelle", (d, w) -> download(manifest))
                                .show();
                    } else if (interactive) {
                        toast("Uygulamanız güncel.");
                    }
                });
            } catch (Exception exception) {
                mainHandler.post(() -> {
                    busy = false;
                    if (interactive && visible()) {
                        toast(exception.getMessage() == null ? "Güncelleme kontrol edilemedi."
                                : exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Public static check shared by check, download and install. Both the running package name and
     * the manifest's package_name must equal the one expected for the flavor; getString and
     * getLong throw JSONException when a field is missing or mistyped.
     */
    public static boolean validate(JSONObject manifest, String packageName, long currentVersion,
                                   boolean sellerManifest) throws Exception {
        String expectedPackage = sellerManifest ? "tr.com.lanlavik.seller" : "tr.com.lanlavik.mobile";
        if (!expectedPackage.equals(packageName) || !expectedPackage.equals(manifest.getString("package_name")))
            throw new IOException("Güncelleme başka bir uygulamaya ait.");
        long version = manifest.getLong("version_code");
        long size = manifest.getLong("size");
        String versionName = manifest.getString("version_name");
        String hash = manifest.getString("sha256");
        String downloadUrl = manifest.getString("download_url");
        // version_name needs two to four numeric parts: "1.4.2" passes, "1" and "1.2.3.4.5" fail.
        // sha256 must be 64 lowercase hex characters, the form hex produces in verify.
        if (version < 1 || size < 1 || size > MAX_BYTES || !versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                || !hash.matches("[a-f0-9]{64}")) {
            throw new IOException("Güncelleme bilgisi geçersiz.");
        }
        // The download URL must use https, the fixed host and default port, with no user info,
        // query or fragment; seller builds need the exact admin path, others an APK file name
        // under /downloads.
        URI uri = URI.create(downloadUrl);
        if (!"https".equals(uri.getScheme()) || !"demo-shop.example".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (sellerManifest ? !"/admin/seller/download".equals(uri.getRawPath())
                : !uri.getRawPath().matches(
                "/downloads/demo-shop-[0-9]+(?:\\.[0-9]+){1,3}\\.apk"))) {
            throw new IOException("Güncelleme adresi geçersiz.");
        }
        // An equal or older version returns false rather than throwing, so the caller reports the
        // app as current.
        return version > currentVersion;
    }

    private HttpURLConnection connection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        // Redirects are not followed; a 3xx answer then fails the callers' status-200 checks.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "DemoShopUpdater/1 Android");
        if (seller) {
            String cookie = CookieManager.getInstance().getCookie(ORIGIN);
            // Seller requests reuse the WebView's session cookie so the admin endpoint sees the
            // logged-in account.
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    private JSONObject fetch() throws Exception {
        // The timestamp query makes each request URL unique, so intermediate caches cannot answer
        // it.
        HttpURLConnection connection = connection(endpoint + "?t=" + System.currentTimeMillis());
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status == 401 || status == 403)
                throw new IOException("Güncelleme için yetkili hesabınızla giriş yapın.");
            // String.valueOf turns a missing content type into "null", which fails the contains
            // test.
            if (status != 200 || !String.valueOf(connection.getContentType()).contains("application/json"))
                throw new IOException("Güncelleme bilgisi alınamadı.");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Caps the body at 16,384 bytes; the test runs before writing, so exactly
                    // 16,384 bytes is accepted and 16,385 throws.
                    if (output.size() + read > 16_384)
                        throw new IOException("Güncelleme bilgisi geçersiz.");
                    output.write(chunk, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private File apk() {
        // One fixed name, so the cache holds at most one verified APK at a time.
        return new File(activity.getCacheDir(), "verified-update.apk");
    }

    private void download(JSONObject manifest) {
        // Reached from the dialog button; a second tap while work is running does nothing.
        if (busy) return;
        busy = true;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Güncelleme indiriliyor")
                .setMessage("İndirme ve güvenlik kontrolü tamamlanıyor…")
                .setCancelable(false)
                .show();
        worker.execute(() -> {
            File temporary = new File(activity.getCacheDir(), "update.part");
            try {
                // Validated again against the current installed code, so an app updated since the
                // dialog appeared stops here.
                if (!validate(manifest, activity.getPackageName(), installedCode(), seller))
                    throw new IOException("Uygulama zaten güncel.");
                // validate forbids a query on download_url, so this appends the only query: the
                // version code and the first 12 hash characters.
                String url = manifest.getString("download_url") + "?build="
                        + manifest.getLong("version_code") + "&sha="
                        + manifest.getString("sha256").substring(0, 12);
                HttpURLConnection connection = connection(url);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                try {
                    if (connection.getResponseCode() != 200)
                        throw new IOException("Güncelleme indirilemedi. Oturumunuzu ve bağlantınızı kontrol edin.");
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[16_384];
                        long saved = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked on every chunk so destroy, through closed or shutdownNow's
                            // interrupt, stops a running download.
                            if (closed || Thread.currentThread().isInterrupted())
                                throw new IOException("İndirme durduruldu.");
                            saved += read;
                            // A body larger than the manifest size stops early; a shorter body is
                            // caught later by verify's exact length test.
                            if (saved > manifest.getLong("size"))
                                throw new IOException("Güncelleme boyutu uyuşmuyor.");
                            output.write(buffer, 0, read);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // The file gets its final name only after verification passes.
                verify(temporary, manifest);
                if (apk().exists() && !apk().delete())
                    throw new IOException("Eski indirme temizlenemedi.");
                if (!temporary.renameTo(apk()))
                    throw new IOException("Güncelleme kaydedilemedi.");
                mainHandler.post(() -> {
                    busy = false;
                    if (dialog != null) dialog.dismiss();
                    if (!visible()) return;
                    // Stored before the permission branch so a resume after the settings screen
                    // can still install it.
                    pending = manifest;
                    if (activity.getPackageManager().canRequestPackageInstalls()) {
                        install();
                    } else {
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle("Android yükleme izni")
                                .setMessage("Bu uygulamadan güncelleme kurabilmek için Android ayarlarında yükleme izni verin. Ardından kurulum onayı açılacak.")
                                .setNegativeButton("Vazgeç", null)
                                .setPositiveButton("Ayarları aç", (d, w) -> {
                                    try {
                                        // Set before starting the settings activity so the
                                        // following resume sees it; reset when no activity can
                                        // handle the intent.
                                        permissionRequested = true;
                                        activity.startActivity(new Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:" + activity.getPackageName())));
                                    } catch (ActivityNotFoundException exception) {
                                        permissionRequested = false;
                                        toast("Yükleme ayarları açılamadı.");
                                    }
                                })
                                .show();
                    }
                });
            } catch (Exception exception) {
                // Any failure removes the partial file; a failed delete is ignored.
                temporary.delete();
                mainHandler.post(() -> {
                    busy = false;
                    if (dialog != null) dialog.dismiss();
                    if (visible()) {
                        toast(exception.getMessage() == null ? "Güncelleme indirilemedi."
                                : exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Returns the SHA-256 hex digest of each signer certificate. API 28+ uses the current signers
     * from signingInfo, else the legacy signatures array; as a set, order and duplicates do not
     * affect the later comparison.
     */
    private static Set<String> certificates(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            @SuppressWarnings("deprecation")
            Signature[] legacy = info.signatures;
            signatures = legacy;
        }
        if (signatures == null || signatures.length == 0)
            throw new IOException("Uygulama imzası okunamadı.");
        Set<String> values = new HashSet<>();
        for (Signature signature : signatures) {
            values.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than a longer
        // value.
        for (byte value : bytes) output.append(String.format(Locale.US, "%02x", value & 0xff));
        return output.toString();
    }

    @SuppressWarnings("deprecation")
    private void verify(File file, JSONObject manifest) throws Exception {
        // Size must match exactly, which catches a truncated download.
        if (file.length() != manifest.getLong("size"))
            throw new IOException("Güncelleme boyutu uyuşmuyor.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // Compares lowercase hex forms; validate already restricts the manifest hash to lowercase,
        // so equal digests give equal bytes.
        byte[] expected = manifest.getString("sha256").getBytes(StandardCharsets.US_ASCII);
        byte[] actual = hex(digest.digest()).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(actual, expected))
            throw new IOException("Güncelleme dosyası doğrulanamadı.");
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager packages = activity.getPackageManager();
        PackageInfo downloaded = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
        // The archive must parse, carry the same package name, match the manifest's version name
        // and code, be strictly newer than the installed build, and have exactly the installed
        // signer set.
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                || !manifest.getString("version_name").equals(downloaded.versionName)
                || code(downloaded) != manifest.getLong("version_code")
                || code(downloaded) <= code(current)
                || !certificates(current).equals(certificates(downloaded))) {
            throw new IOException("Güncelleme kimliği veya imzası uyuşmuyor.");
        }
    }

    /**
     * Runs either straight after a download or later from resume; verify runs again because the
     * cached file is read anew from disk.
     */
    private void install() {
        // Copied to a local so the worker uses the manifest captured now, even if the field
        // changes.
        JSONObject pending = this.pending;
        if (pending == null || busy) return;
        busy = true;
        worker.execute(() -> {
            PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try {
                verify(apk(), pending);
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(apk().length());
                // On API 31+ the installer must ask the user rather than update silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                sessionId = packageInstaller.createSession(params);
                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                    // Yazma akışları oturum onaylanmadan önce kapatılmalı.
                    try (InputStream input = new FileInputStream(apk());
                         OutputStream output = session.openWrite("base.apk", 0, apk().length())) {
                        byte[] buffer = new byte[16_384];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        // Flushes the written bytes to storage before the stream closes and the
                        // session is committed.
                        session.fsync(output);
                    }
                    // Explicit intent to the nested receiver, with an action scoped to this
                    // package.
                    Intent result = new Intent(activity, ResultReceiver.class)
                            .setAction(activity.getPackageName() + ".UPDATE_RESULT");
                    // API 31+ requires an explicit mutability flag; mutable lets the installer add
                    // its status extras.
                    int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0;
                    // The session id as request code gives each session a distinct PendingIntent.
                    PendingIntent intent = PendingIntent.getBroadcast(activity, sessionId, result,
                            PendingIntent.FLAG_UPDATE_CURRENT | mutability);
                    session.commit(intent.getIntentSender());
                }
            } catch (Exception exception) {
                // Only a created session is abandoned; -1 means createSession never returned.
                if (sessionId >= 0) {
                    try {
                        packageInstaller.abandonSession(sessionId);
                    } catch (Exception ignored) {}
                }
                // On success busy stays true until ResultReceiver reports a final status.
                mainHandler.post(() -> {
                    busy = false;
                    if (visible()) {
                        toast("Kurulum başlatılamadı. Yükleme izninizi kontrol edip yeniden deneyin.");
                    }
                });
            }
        });
    }

    /** PackageInstaller oturum sonucunu alır; kullanıcı onayı gerekiyorsa kurulum ekranını açar. */
    public static final class ResultReceiver extends BroadcastReceiver {
        /**
         * PENDING_USER_ACTION starts the installer's confirmation screen from the live
         * controller's activity and leaves busy set; with no live controller or no prompt, the
         * session is abandoned. Any other status is final: it clears busy and pending, deletes the
         * cached APK and shows a message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUpdates controller = active.get();
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent prompt;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    @SuppressWarnings("deprecation")
                    Intent legacyPrompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    prompt = legacyPrompt;
                }
                if (controller != null && !controller.closed && prompt != null) {
                    try {
                        controller.activity.startActivity(prompt);
                    } catch (ActivityNotFoundException exception) {
                        // The prompt could not open, so busy is released here; no final status
                        // will arrive to do it.
                        controller.busy = false;
                        controller.toast("Android kurulum ekranı açılamadı.");
                    }
                } else {
                    // Without an activity to show the prompt, the session is abandoned rather than
                    // left open.
                    int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                    if (sessionId >= 0) {
                        try {
                            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                        } catch (Exception ignored) {}
                    }
                }
                return;
            }
            // With no live controller the cached APK stays; the next successful download deletes
            // it before renaming.
            if (controller == null || controller.closed) return;
            controller.busy = false;
            controller.pending = null;
            controller.apk().delete();
            // Success, user-aborted and every other failure code each map to their own message.
            String message = status == PackageInstaller.STATUS_SUCCESS
                    ? "Uygulama güncellendi."
                    : status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "Güncelleme kurulmadı; mevcut sürüm kullanılabilir."
                    : "Android güncellemeyi kuramadı. Mevcut sürüm kullanılabilir.";
            controller.toast(message);
        }
    }
}
