/*
 * Robolectric tests that pin the store's rules by their observable outcomes: which signed catalogs
 * StoreCatalog refuses and with which message, how catalog entries compare and renew, what
 * TransferState reports as bytes arrive, what InstallReceiver records for a session status, and
 * what RemovableApps answers before and after the head unit's providers exist. The catalog test
 * talks to the stub HTTPS server, started once per JVM by HeadUnit.server(). It steers that server
 * through payload.json in HeadUnit.DIR and must delete the file afterwards. Install and removal
 * checks share the app's "store" preferences and the Robolectric package manager.
 */
package ru.tormetix.store;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import headunit.DeviceInstaller;
import headunit.HeadUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the store's jobs rest on: catalog checks, transfer figures, install outcomes. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Epoch seconds, the unit of issued_at and expires_at, so each catalog window is built around
     * the real clock.
     */
    final long now = System.currentTimeMillis() / 1000;

    /**
     * A catalog entry that passes every check: id "extra:" plus the package, section apps, a size
     * of 2048 and a lowercase 64-character hex digest. Each bad case below breaks one of these.
     */
    static JSONObject app(String id, String section, String packageName) throws Exception {
        return new JSONObject().put("id", id).put("section", section).put("package", packageName)
            .put("name", "Приложение").put("version", "1.0").put("version_code", 2).put("size", 2048)
            .put("sha256", "ab".repeat(32));
    }

    /**
     * Wraps entries in a schema 1 payload with the given window. The stub server signs it as
     * written, so the signature holds and only the content checks can refuse it.
     */
    JSONObject catalog(long issued, long expires, JSONObject... apps) throws Exception {
        return new JSONObject().put("schema", 1).put("issued_at", issued).put("expires_at", expires)
            .put("apps", new JSONArray(Arrays.asList(apps)));
    }

    @Test public void catalogChecksRefuseBadCatalogsAndKeepTheCachedOne() throws Exception {
        // The first fetch must run against the built catalog of five apps. It also leaves that
        // catalog saved, and the refusals below must not replace it.
        HeadUnit.server();
        assertEquals(5, StoreCatalog.fetch(context).size());
        JSONObject good = app("extra:a.b", "apps", "a.b");
        // Forty-four valid entries with distinct ids and packages, so only their count can be
        // refused.
        JSONObject[] many = new JSONObject[44];
        for (int index = 0; index < many.length; index++) many[index] = app("extra:a.b" + index, "apps", "a.b" + index);
        // Each row is a payload and the exact SecurityException message expected. A window in the
        // past and one issued two days ahead both fail as expired or a wrong clock. The id
        // "assistant" must match its package and section, and an "extra:" id must match its
        // package. "extra:ab" fails though its id matches, so a dotless package is refused. A size
        // of 1023, an uppercase digest or a repeated id also fails.
        Object[][] cases = {
            {catalog(now, now + 600, good).put("schema", 2), "Неподдерживаемый формат каталога"},
            {catalog(now - 600, now - 1, good), "Срок каталога истёк или время ГУ неверно"},
            {catalog(now + 2 * 86_400, now + 3 * 86_400, good), "Срок каталога истёк или время ГУ неверно"},
            {catalog(now, now + 600, app("assistant", "featured", "a.b")), "Пакет каталога не совпадает"},
            {catalog(now, now + 600, app("assistant", "apps", "ru.borz.assistant")), "Пакет каталога не совпадает"},
            {catalog(now, now + 600, app("extra:a.c", "apps", "a.b")), "Неизвестное приложение в каталоге"},
            {catalog(now, now + 600, app("extra:ab", "apps", "ab")), "Неизвестное приложение в каталоге"},
            {catalog(now, now + 600, app("extra:a.b", "apps", "a.b").put("size", 1023)), "Некорректный размер или SHA256"},
            {catalog(now, now + 600, app("extra:a.b", "apps", "a.b").put("sha256", "AB".repeat(32))), "Некорректный размер или SHA256"},
            {catalog(now, now + 600, good, app("extra:a.b", "apps", "a.b")), "Повтор приложения"},
            {catalog(now, now + 600, many), "Каталог содержит слишком много приложений"},
        };
        // While this file exists the stub server signs its content instead of the catalog it
        // builds.
        File payload = new File(HeadUnit.DIR, "payload.json");
        try {
            for (Object[] bad : cases) {
                // The server reads the file on each request, so rewriting it before each fetch is
                // enough to switch cases.
                Files.writeString(payload.toPath(), bad[0].toString());
                try {
                    StoreCatalog.fetch(context);
                    fail("accepted: " + bad[1]);
                } catch (SecurityException refused) {
                    assertEquals(bad[1], refused.getMessage());
                }
            }
            // No refused payload replaced the cache: the saved catalog still holds the five apps
            // of the first fetch.
            assertEquals(5, StoreCatalog.saved(context).size());
            // A catalog issued one hour ahead is accepted where one two days ahead was not, so a
            // small clock lead on the head unit is tolerated.
            Files.writeString(payload.toPath(), catalog(now + 3600, now + 7200, good).toString());
            assertEquals("a.b", StoreCatalog.fetch(context).get(0).packageName);
        } finally {
            // Removes the override even when an assertion fails, so other tests fetch the built
            // catalog again.
            payload.delete();
        }
    }

    @Test public void catalogComparisonAndRenewal() throws Exception {
        // An entry takes the app JSON plus the issued and expires times of its catalog.
        StoreCatalog.Entry stale = new StoreCatalog.Entry(app("extra:a.b", "apps", "a.b"), now - 600, now - 1);
        StoreCatalog.Entry fresh = new StoreCatalog.Entry(app("extra:a.b", "apps", "a.b"), now, now + 600);
        StoreCatalog.Entry newer = new StoreCatalog.Entry(app("extra:a.b", "apps", "a.b").put("version_code", 3), now, now + 600);
        // The same app and version with different windows count as the same catalog, while a
        // higher version_code makes it differ.
        assertTrue(StoreCatalog.same(new ArrayList<>(Arrays.asList(stale)), new ArrayList<>(Arrays.asList(fresh))));
        assertFalse(StoreCatalog.same(new ArrayList<>(Arrays.asList(stale)), new ArrayList<>(Arrays.asList(newer))));
        assertFalse(stale.current());
        // Renewing takes over the fresh window, so the stale entry becomes current.
        stale.renew(fresh);
        assertTrue(stale.current());
    }

    @Test public void transferFiguresFollowTheDownload() {
        TransferState state = new TransferState();
        // The last two figures are the total of 10 000 000 bytes and the start time in
        // milliseconds.
        state.begin("HUD Speed", "a.apk", "3.0", 10_000_000, 1000);
        // 600 000 bytes in 400 ms gives 1 500 000 bytes per second.
        state.received(600_000, 1400);
        assertEquals(1_500_000, state.speed, 0.1);
        // A count below the one already seen does not lower the received bytes. After 400 ms with
        // no new data, the speed falls to 975 000, which is 65 per cent of 1 500 000.
        state.received(100, 1800);
        assertEquals(600_000, state.received);
        assertEquals(975_000, state.speed, 0.1);
        // Overall reads 4 at 6 per cent downloaded and 82 once the download is complete. This fits
        // the download filling 82 of 100 points, floored: 0.06 times 82 is 4.92.
        assertEquals(4, state.overall());
        // The remaining 9 400 000 bytes at 975 000 per second take about 9.6 seconds, reported as
        // 10.
        assertEquals(10, state.eta());
        // At 4801 ms, 3001 ms after the last data, the estimate is unknown and given as -1.
        assertEquals(-1, state.etaAt(4801));
        // A count above the total is capped at the total.
        state.received(20_000_000, 2000);
        assertEquals(10_000_000, state.received);
        assertEquals(82, state.overall());
        // An error keeps the overall figure where the download left it.
        state.phase = TransferState.Phase.ERROR;
        assertEquals(82, state.overall());
        // Sizes use decimal units with a comma, and plain bytes below a thousand. A negative size
        // and a negative duration get placeholder texts. 3725 seconds shows hours and minutes
        // only, while 61 shows minutes and seconds.
        assertEquals("1,5 МБ", TransferState.bytes(1_500_000));
        assertEquals("999 Б", TransferState.bytes(999));
        assertEquals("—", TransferState.bytes(-1));
        assertEquals("1 ч 2 мин", TransferState.duration(3725));
        assertEquals("1 мин 1 сек", TransferState.duration(61));
        assertEquals("Уточняется", TransferState.duration(-1));
    }

    /**
     * Resets the "store" preferences so that session 7 is active. It then runs InstallReceiver
     * directly with a status intent for the given session and returns the note it saved, or null
     * if none.
     */
    String receive(int session, int status, String message, Intent extra) {
        SharedPreferences prefs = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        // Clearing first means last_install stays null unless this call's receiver writes it.
        prefs.edit().clear().putInt("active_session", 7).commit();
        Intent intent = new Intent().putExtra("session_id", session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (extra != null) intent.putExtra(Intent.EXTRA_INTENT, extra);
        new InstallReceiver().onReceive(context, intent);
        return prefs.getString("last_install", null);
    }

    @Test public void installOutcomesOfTheActiveSessionOnly() {
        // A status for another session leaves no note.
        assertNull(receive(8, PackageInstaller.STATUS_FAILURE, "другая сессия", null));
        // With no message, the note falls back to the status number; STATUS_FAILURE is 1.
        assertEquals("Ошибка установки: 1", receive(7, PackageInstaller.STATUS_FAILURE, null, null));
        assertEquals("Ошибка установки: нет места", receive(7, PackageInstaller.STATUS_FAILURE_STORAGE, "нет места", null));
        // With a confirmation intent, the note asks the user to confirm in Android's window.
        assertEquals("Подтвердите установку в окне Android",
            receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("confirm")));
        // Without that intent, the note points to the store's auto-install permission instead.
        assertEquals("Android запросил подтверждение. Проверьте разрешение автоустановки ZX Store.",
            receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, null, null));
        // The last case is also recorded as STATUS_FAILURE_BLOCKED in last_install_code.
        assertEquals(PackageInstaller.STATUS_FAILURE_BLOCKED,
            context.getSharedPreferences("store", Context.MODE_PRIVATE)
                .getInt("last_install_code", 0));
    }

    @Test public void removalNoteFollowsTheAgent() {
        // The prefix of the note for an installed app whose removability could not be checked; the
        // cause follows it.
        String failed = "Приложение установлено. Не удалось проверить доступность удаления: ";
        // Installs both packages from the stub's APK folder, so only the support agent's presence
        // differs between the first two checks.
        DeviceInstaller.place(new File(HeadUnit.DIR, "apks/air.strelkahudfree.apk"));
        DeviceInstaller.place(new File(HeadUnit.DIR, "apks/local.camry80.cabinet.apk"));
        // Before providers() registers the support agent, the check returns the failure note.
        assertTrue(RemovableApps.check(context, "air.strelkahudfree", "ab").startsWith(failed));
        HeadUnit.providers();
        // With the agent present, this app gets an empty note, which is distinct from the null
        // cases below.
        assertEquals("", RemovableApps.check(context, "air.strelkahudfree", "ab"));
        // This package gets null rather than any note, even with the agent present.
        assertNull(RemovableApps.check(context, "local.camry80.cabinet", "ab"));
        // A null installed-APK id fails with its own cause.
        assertEquals(failed + "Нет идентификатора установленного APK", RemovableApps.check(context, "air.strelkahudfree", null));
        // This package was never placed, so its check fails even with the agent present.
        assertTrue(RemovableApps.check(context, "limehd.ru.lite", "ab").startsWith(failed));
        PackageInfo system = new PackageInfo();
        system.packageName = "com.desaysv.dsvmusicmanager";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // A package flagged FLAG_SYSTEM in the Robolectric package manager gets null.
        shadowOf(context.getPackageManager()).installPackage(system);
        assertNull(RemovableApps.check(context, "com.desaysv.dsvmusicmanager", "ab"));
    }
}
