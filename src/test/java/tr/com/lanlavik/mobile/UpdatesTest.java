package tr.com.lanlavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tr.com.lanlavik.updates.AppUpdates;

/** AppUpdates from MainActivity against the stand-in update server, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppTest {
    private static final String PACKAGE = "tr.com.lanlavik.mobile";

    /**
     * Null when no dialog was ever shown or the latest one has been dismissed.
     */
    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
    }

    private SharedPreferences checks() {
        return activity.getSharedPreferences("app-updates", 0);
    }

    /**
     * Moves the main-looper clock forward 1.8 s so that delayed work is due, sleeps so that any
     * background check can finish, then runs whatever it posted.
     */
    private void resumeAndWait() throws Exception {
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        Thread.sleep(1500);
        Screen.idle();
    }

    private void checkFromMenu() {
        menu("Güncellemeleri kontrol et");
        assertEquals("Güncellemeler kontrol ediliyor…", toast());
    }

    /**
     * Right after launch no dialog shows yet; the dialog appears only once the looper clock has
     * moved 1.8 s.
     */
    @Test public void theAutomaticCheckShowsANewerVersionAtMostOnceInSixHours() throws Exception {
        launch();
        assertNull(title());
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        Screen.await(() -> "Yeni sürüm hazır".equals(title()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0.2.33"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        long now = System.currentTimeMillis();
        // A last check five hours ago falls inside six hours, so resuming shows no dialog.
        checks().edit().putLong("last-check", now - 5 * 3_600_000L).commit();
        controller.pause().resume();
        resumeAndWait();
        assertNull(title());
        // A last check an hour in the future is expected to allow a new check, so the dialog shows
        // again.
        checks().edit().putLong("last-check", now + 3_600_000L).commit();
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        Screen.await(() -> "Yeni sürüm hazır".equals(title()));
    }

    @Test public void noNewerVersionShowsNothingAutomaticallyAndSaysUpToDateFromTheMenu() throws Exception {
        // Sets the installed version code to 39, which this test expects the server not to exceed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(PACKAGE).setLongVersionCode(39);
        launch();
        resumeAndWait();
        assertNull(title());
        assertNull(toast());
        checkFromMenu();
        Screen.await(() -> "Uygulamanız güncel.".equals(toast()));
        assertNull(title());
    }

    @Test public void theMenuCheckSaysWhyItFailed() throws Exception {
        launch();
        // With the store stopped the menu check fails, and the test only requires that some
        // message replaces the checking toast.
        Store.stop();
        checkFromMenu();
        Screen.await(() -> !"Güncellemeler kontrol ediliyor…".equals(toast()));
        assertNull(title());
        // Restarts the store so the tests that follow find it answering.
        Store.start();
    }

    @Test public void updateDownloadsChecksSizeAndHashThenStopsAtTheSigners() throws Exception {
        launch();
        // Marking a check as just done keeps the automatic check quiet, so the dialog can only
        // come from the menu.
        checks().edit().putLong("last-check", System.currentTimeMillis()).commit();
        checkFromMenu();
        Screen.await(() -> "Yeni sürüm hazır".equals(title()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals("Güncelleme indiriliyor", title());
        Screen.await(() -> title() == null);
        // Past the size and hash checks; Robolectric reads no archive when signers are asked for, so verify() stops here.
        assertEquals("Güncelleme kimliği veya imzası uyuşmuyor.", toast());
        // Both the partial download and the verified file must be gone after the refusal.
        assertFalse(new File(activity.getCacheDir(), "update.part").exists());
        assertFalse(new File(activity.getCacheDir(), "verified-update.apk").exists());
    }

    /**
     * Sends the result broadcast to AppUpdates.ResultReceiver with the action and status extras,
     * plus an optional prompt intent.
     */
    private void installResult(int status, Intent prompt) {
        Intent result = new Intent(activity, AppUpdates.ResultReceiver.class).setAction(PACKAGE + ".UPDATE_RESULT")
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (prompt != null) result.putExtra(Intent.EXTRA_INTENT, prompt);
        activity.sendBroadcast(result);
        Screen.idle();
    }

    @Test public void theInstallerResultIsShownAndTheFileDeleted() throws Exception {
        launch();
        File apk = new File(activity.getCacheDir(), "verified-update.apk");
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status must start the prompt intent it carries.
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        String[][] outcomes = {
                {String.valueOf(PackageInstaller.STATUS_SUCCESS), "Uygulama güncellendi."},
                {String.valueOf(PackageInstaller.STATUS_FAILURE_ABORTED), "Güncelleme kurulmadı; mevcut sürüm kullanılabilir."},
                {String.valueOf(PackageInstaller.STATUS_FAILURE_CONFLICT), "Android güncellemeyi kuramadı. Mevcut sürüm kullanılabilir."}};
        for (String[] outcome : outcomes) {
            // createNewFile returns false if the file already exists, so each outcome must have
            // deleted the file the previous one left.
            assertTrue(apk.createNewFile());
            installResult(Integer.parseInt(outcome[0]), null);
            assertEquals(outcome[1], toast());
            assertFalse(apk.exists());
        }
    }

    /**
     * A manifest that passes validation against installed version 38, which each refusal edits one
     * field of.
     */
    private static JSONObject manifest() throws Exception {
        return new JSONObject().put("package_name", PACKAGE).put("version_code", 39).put("version_name", "0.2.33")
                .put("size", 12_000).put("sha256", "0123456789abcdef".repeat(4))
                .put("download_url", "https://demo-shop.example/downloads/demo-shop-0.2.33.apk");
    }

    private static void refused(String field, Object value, String message) throws Exception {
        try {
            // Only a thrown IOException with the exact message counts as refused; passing or
            // returning false fails.
            AppUpdates.validate(manifest().put(field, value), PACKAGE, 38, false);
            fail(field + "=" + value + " passed");
        } catch (java.io.IOException expected) {
            assertEquals(field + "=" + value, message, expected.getMessage());
        }
    }

    @Test public void validateAcceptsOnlyThisAppFromItsOwnUpdateAddress() throws Exception {
        // Version code 39 against installed 38 is newer; against 39 it is not, which returns false
        // rather than throwing.
        assertTrue(AppUpdates.validate(manifest(), PACKAGE, 38, false));
        assertFalse(AppUpdates.validate(manifest(), PACKAGE, 39, false));
        refused("package_name", "tr.com.lanlavik.seller", "Güncelleme başka bir uygulamaya ait.");
        // Size has to be positive and at most 100 MiB; a version name has to be digits separated
        // by dots, with two to four parts in the cases shown; the hash has to be 64 lowercase hex
        // characters.
        for (Object[] bad : new Object[][]{{"version_code", 0}, {"size", 0}, {"size", 100L * 1024 * 1024 + 1},
                {"version_name", "v0.2.33"}, {"version_name", "1"}, {"version_name", "1.2.3.4.5"}, {"sha256", "0123456789ABCDEF".repeat(4)}, {"sha256", "abc"}})
            refused((String) bad[0], bad[1], "Güncelleme bilgisi geçersiz.");
        // The URL is refused for plain http, another host, an explicit port, user info, a query, a
        // fragment, another file name or a dot segment.
        for (String url : new String[]{"http://demo-shop.example/downloads/demo-shop-0.2.33.apk", "https://store.example/downloads/demo-shop-0.2.33.apk",
                "https://demo-shop.example:443/downloads/demo-shop-0.2.33.apk", "https://u@demo-shop.example/downloads/demo-shop-0.2.33.apk",
                "https://demo-shop.example/downloads/demo-shop-0.2.33.apk?x=1", "https://demo-shop.example/downloads/demo-shop-0.2.33.apk#x",
                "https://demo-shop.example/downloads/other-0.2.33.apk", "https://demo-shop.example/downloads/../demo-shop-0.2.33.apk"})
            refused("download_url", url, "Güncelleme adresi geçersiz.");
        // A manifest whose package differs from the installed package name is refused with the
        // same message as a wrong package_name.
        try {
            AppUpdates.validate(manifest(), "tr.com.lanlavik.other", 38, false);
            fail("another installed package passed");
        } catch (java.io.IOException expected) {
            assertEquals("Güncelleme başka bir uygulamaya ait.", expected.getMessage());
        }
    }
}
