/*
 * Robolectric tests for the apps section of MainActivity against a local catalog server and the
 * headunit device helpers. start brings both up before building the activity, then waits until the
 * first fetch leaves the CATALOG phase, so every test begins from a checked catalog. Tests tap
 * tile buttons and read activity.state directly, waiting until ended reports a final phase.
 */
package ru.tormetix.store;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;

import headunit.DeviceInstaller;
import headunit.HeadUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static headunit.HeadUnit.find;
import static headunit.HeadUnit.tap;
import static headunit.HeadUnit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6 from MainActivity, with the catalog server and the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class StoreJobsTest {
    MainActivity activity;
    View screen;

    @Before public void start() throws Exception {
        HeadUnit.server();
        HeadUnit.providers();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        // until polls the condition, because the fetch finishes on its own thread and reports back
        // through main.post.
        assertTrue(until(() -> activity.state.phase != TransferState.Phase.CATALOG));
    }

    /**
     * A tile is the parent of its description view, so buttons are looked up inside one app's
     * tile.
     */
    View tile(String name) { return (View) find(screen, "Описание " + name).getParent(); }

    /**
     * Final phases of a transfer. CONFIRM counts because the flow then waits on the user.
     */
    boolean ended() {
        TransferState.Phase phase = activity.state.phase;
        return phase == TransferState.Phase.SUCCESS || phase == TransferState.Phase.ERROR
            || phase == TransferState.Phase.CONFIRM;
    }

    @Test public void everySectionOpensFromTheNavigation() {
        String[] marks = {"Описание HUD Speed", "Вызов", "Левая часть", "Вывод на приборку",
            "Системный комплект", "Восстановление TORMETIX", "Автомобиль"};
        // Runs backwards so the first tap is not on the apps section already open at start. Each
        // mark proves the body was replaced.
        for (int index = MainActivity.SECTIONS.length - 1; index >= 0; index--) {
            tap(screen, MainActivity.SECTIONS[index]);
            assertNotNull(MainActivity.SECTIONS[index], find(screen, marks[index]));
        }
    }

    @Test public void browseShowsTheFreshCatalogAndKeepsTheCachedOneOnFailure() throws Exception {
        assertEquals("Каталог проверен · приложений: 5", activity.state.message);
        assertNotNull(find(tile("Лайм HD"), "2.3 · 4,0 КБ"));
        // While this file exists, the next fetch is expected to fail with a signature error while
        // the saved tiles stay on screen.
        File tamper = new File(HeadUnit.DIR, "tamper");
        try {
            tamper.createNewFile();
            tap(screen, "Приложения");
            assertTrue(until(() -> activity.state.phase == TransferState.Phase.ERROR));
            assertEquals("Подпись каталога неверна · показан сохранённый каталог", activity.state.message);
            assertNotNull(find(screen, "Описание Лайм HD"));
        } finally {
            tamper.delete();
        }
        // With the server down, a new activity still shows the saved catalog at once and then
        // reports the failed fetch.
        HeadUnit.stopServer();
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen = activity.getWindow().getDecorView();
            assertNotNull("cached catalog at once", find(screen, "Описание Лайм HD"));
            assertTrue(until(() -> activity.state.phase == TransferState.Phase.ERROR));
            assertTrue(activity.state.message, activity.state.message.endsWith("показан сохранённый каталог"));
        } finally {
            HeadUnit.server();
        }
    }

    @Test public void detailsDescribeTheTappedApp() {
        tap(screen, "Описание HUD Speed");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Спидометр и проекция скорости\n\nВерсия 3.0"));
    }

    @Test public void installDownloadsVerifiesInstallsAndOpens() throws Exception {
        // The button on that tile starts out disabled.
        assertFalse(find(tile("Ассистент"), "Через TORMETIX").isEnabled());
        tap(tile("HUD Speed"), "Установить");
        assertTrue(until(this::ended));
        assertEquals("Готово. Установлено", activity.state.title());
        assertEquals("Установка завершена · приложение можно удалить", activity.state.message);
        // After a successful install, no file is left in the verified cache.
        assertEquals(0, new File(activity.getCacheDir(), "verified").list().length);
        tap(tile("HUD Speed"), "Открыть");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("air.strelkahudfree", started.getComponent().getPackageName());
    }

    @Test public void anOlderVersionUpdates() throws Exception {
        // Registers version code 2 of the package. Reopening the section redraws the tiles, so HUD
        // Speed offers an update to version code 3.
        PackageInfo old = new PackageInfo();
        old.packageName = "air.strelkahudfree";
        old.setLongVersionCode(2);
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        shadowOf(activity.getPackageManager()).installPackage(old);
        tap(screen, "Приложения");
        assertTrue(until(() -> activity.state.phase == TransferState.Phase.IDLE));
        tap(tile("HUD Speed"), "Обновить");
        assertTrue(until(this::ended));
        assertEquals(TransferState.Phase.SUCCESS, activity.state.phase);
        assertEquals(3, activity.appCode("air.strelkahudfree"));
    }

    @Test public void aFileThatDiffersFromTheCatalogIsRefused() throws Exception {
        // Flips the lowest bit of byte 100 in the served APK while keeping its size, so only the
        // digest check can catch it. The finally block writes the byte back.
        try (RandomAccessFile apk = new RandomAccessFile(new File(HeadUnit.DIR, "apks/limehd.ru.lite.apk"), "rw")) {
            apk.seek(100);
            int value = apk.read();
            apk.seek(100);
            apk.write(value ^ 1);
            try {
                tap(tile("Лайм HD"), "Установить");
                assertTrue(until(this::ended));
            } finally {
                apk.seek(100);
                apk.write(value);
            }
        }
        assertEquals(TransferState.Phase.ERROR, activity.state.phase);
        assertEquals("SHA-256 файла не совпадает с каталогом", activity.state.message);
        assertEquals(0, new File(activity.getCacheDir(), "verified").list().length);
        assertEquals(0, activity.appCode("limehd.ru.lite"));
    }

    @Test public void theDeviceRefusesOrAsksForConfirmation() throws Exception {
        // Sets the status the device returns for the next commit.
        DeviceInstaller.answer = PackageInstaller.STATUS_FAILURE;
        tap(tile("Лайм HD"), "Установить");
        assertTrue(until(this::ended));
        assertEquals(TransferState.Phase.ERROR, activity.state.phase);
        assertEquals("Ошибка установки: Установка отклонена ГУ", activity.state.message);

        DeviceInstaller.answer = PackageInstaller.STATUS_PENDING_USER_ACTION;
        tap(tile("Лайм HD"), "Установить");
        assertTrue(until(this::ended));
        assertEquals(TransferState.Phase.CONFIRM, activity.state.phase);
        assertEquals("Подтвердите установку в окне Android", activity.state.message);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
            shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test public void theSameTileCancelsARunningDownload() throws Exception {
        tap(tile("Лайм HD"), "Установить");
        // Waits until bytes arrive, so the cancel hits a download in progress.
        assertTrue(until(() -> activity.state.received > 0));
        tap(tile("Лайм HD"), "Отменить");
        // The tap runs cancel synchronously on the main thread, so the message is set at once.
        assertEquals("Загрузка отменена", activity.state.message);
        // Gives the download thread time to see the new run, then runs its posts. They are
        // dropped, so the phase stays IDLE and no file remains.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(TransferState.Phase.IDLE, activity.state.phase);
        assertEquals(0, new File(activity.getCacheDir(), "verified").list().length);
        assertNotNull(find(tile("Лайм HD"), "Установить"));
    }
}
