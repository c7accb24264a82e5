/*
 * Robolectric tests that open the module sections of MainActivity on a 1280 by 720 dp landscape
 * screen and drive them through the headunit helpers find, tap and until. The activity is built
 * lazily on the first open. That lets a test first set up the content providers, a refusing
 * provider or none at all, before MainActivity reads them. Dialogs are answered through the latest
 * dialog's buttons, and the main looper is idled so their posted work runs before the next check.
 */
package ru.tormetix.store;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import headunit.DeviceInstaller;
import headunit.HeadUnit;
import headunit.ModuleSettings;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 12 from MainActivity's navigation, with the stand-ins of the head unit's apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ModuleJobsTest {
    /**
     * Shared by open and the assertions; it stays null until the first open.
     */
    MainActivity activity;
    View screen;

    void open(String section) {
        if (activity == null) {
            // setup takes the activity through create, start and resume, so open(0) has already
            // run before the first tap.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen = activity.getWindow().getDecorView();
        }
        tap(screen, section);
    }

    /**
     * Returns the whole text of the TextView that find matches for the given string, so an
     * assertion compares the full line.
     */
    String text(String start) { return ((TextView) find(screen, start)).getText().toString(); }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Presses the positive button of the latest dialog, then idles the main looper so the work it
     * posts has run.
     */
    void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Places the two APKs from HeadUnit.DIR on the device, so the assistant and split screens have
     * apps to list.
     */
    static void installApps() {
        for (String app : new String[] {"air.strelkahudfree", "local.camry80.cabinet"}) {
            DeviceInstaller.place(new File(HeadUnit.DIR, "apks/" + app + ".apk"));
        }
    }

    /**
     * Grants and revokes remote access online, then repeats offline. A revoke made while the
     * server is down hides the grant button until a status refresh reaches the server again.
     */
    @Test public void supportShowsAllowsAndRevokesAccess() {
        HeadUnit.providers();
        open("Поддержка");
        assertNotNull(find(screen, "Автомобиль · JTNB23HK603012345"));
        assertNotNull(find(screen, "Удалённый доступ выключен"));
        tap(screen, "Разрешить удалённый доступ");
        assertNotNull(find(screen, "Подключено к catalog-host.example"));
        tap(screen, "Отозвать удалённый доступ");
        assertNotNull(find(screen, "Удалённый доступ выключен"));

        HeadUnit.support.online = false;
        tap(screen, "Разрешить удалённый доступ");
        assertNotNull(find(screen, "Доступ разрешён · ожидание соединения"));
        assertNotNull(find(screen, "Последнее состояние: Нет связи с сервером поддержки"));
        tap(screen, "Отозвать удалённый доступ");
        assertNotNull(find(screen, "Доступ отзывается при восстановлении интернета"));
        assertNull(find(screen, "Разрешить удалённый доступ"));
        HeadUnit.support.online = true;
        tap(screen, "Обновить статус");
        assertNotNull(find(screen, "Разрешить удалённый доступ"));
    }

    /**
     * The first check finds one update, and ticking the extra check box widens it to two. Install
     * stays disabled until the kit is downloaded, and each step passes through a confirmation
     * dialog.
     */
    @Test public void systemKitChecksAndUpdatesItsComponents() throws Exception {
        HeadUnit.providers();
        open("Системный комплект");
        assertEquals("Проверьте наличие обновлений", text("Проверьте"));
        assertNull(find(screen, "Обновить комплект"));
        tap(screen, "Проверить");
        assertTrue(until(() -> find(screen, "Доступно обновлений: 1") != null));
        assertEquals("• Системная основа ZXAgent  ·  2,8 МБ", text("• "));
        ((CheckBox) find(screen, "Проверить также")).setChecked(true);
        tap(screen, "Проверить");
        assertTrue(until(() -> find(screen, "Доступно обновлений: 2") != null));
        assertFalse(find(screen, "Установить").isEnabled());
        tap(screen, "Обновить комплект");
        confirm();
        assertTrue(until(() -> find(screen, "Комплект загружен") != null));
        assertTrue(find(screen, "Установить").isEnabled());
        tap(screen, "Установить");
        confirm();
        assertTrue(until(() -> find(screen, "✓ Установлена актуальная версия") != null));
        assertEquals("Установлено компонентов: 2", text("Установлено компонентов"));
        assertNull(find(screen, "Обновить комплект"));
    }

    /**
     * Declining the first dialog leaves the screen on its prompt. Confirming starts the restore,
     * and each later action needs its own confirmation.
     */
    @Test public void recoveryAsksFirstThenStarts() throws Exception {
        HeadUnit.providers();
        open("Восстановление");
        tap(screen, "Восстановить комплект");
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Выберите действие", text("Выберите действие"));
        tap(screen, "Восстановить комплект");
        confirm();
        assertNotNull(find(screen, "Операция началась…"));
        assertTrue(until(() -> find(screen, "Комплект восстановлен из резерва") != null));
        assertNotNull(find(screen, "Для завершения восстановления перезагрузите ГУ"));
        tap(screen, "Отменить обновление");
        confirm();
        assertNotNull(find(screen, "Резерва системного обновления нет"));
        tap(screen, "Вернуть версии приложений");
        confirm();
        assertTrue(until(() -> find(screen, "Сохранённые версии приложений возвращены") != null));
    }

    /**
     * Changes settings on each tab, leaves for the support section and comes back. The assertions
     * therefore read values written to the provider, not views left in place.
     */
    @Test public void assistantSettingsAreWrittenAndReadBack() {
        HeadUnit.providers();
        installApps();
        open("Ассистент");
        View tabs = (View) find(screen, "Вызов").getParent();
        tap(screen, "Вызов голосом");
        tap(screen, "Фраза вызова");
        ((EditText) find(dialog().getWindow().getDecorView(), "Алиса")).setText("Привет, машина");
        confirm();
        SeekBar wait = (SeekBar) find(screen, "Ожидание следующей команды", SeekBar.class::isInstance);
        wait.setProgress(5);
        // setProgress does not call onStopTrackingTouch, so the test calls it the way a finished
        // drag would.
        shadowOf(wait).getOnSeekBarChangeListener().onStopTrackingTouch(wait);
        tap(tabs, "Голос");
        tap(screen, "Ксения");
        // Picks the second voice in the list dialog.
        shadowOf(dialog()).clickOnItem(1);
        tap(tabs, "Приложения");
        tap(screen, "Навигация по умолчанию");
        shadowOf(dialog()).clickOnItem(0);
        tap(screen, "Голосовое имя: HUD Speed");
        ((EditText) find(dialog().getWindow().getDecorView(), "HUD Speed")).setText("Спидометр");
        confirm();

        open("Поддержка");
        open("Ассистент");
        // The earlier tap turned voice calling off, so the switch must read back unchecked.
        assertFalse(((Switch) find(screen, "Вызов голосом", Switch.class::isInstance)).isChecked());
        assertNotNull(find(screen, "Привет, машина"));
        assertNotNull(find(screen, "5 с"));
        tap((View) find(screen, "Вызов").getParent(), "Голос");
        assertNotNull(find(screen, "Бая"));
        tap((View) find(screen, "Вызов").getParent(), "Приложения");
        View navigation = (View) find(screen, "Навигация по умолчанию").getParent();
        assertNotNull(find(navigation, "HUD Speed"));
        assertNotNull(find(screen, "Спидометр"));
    }

    /** An assistant that refuses every write and sends one voice name fewer than apps. */
    public static class Refusing extends ModuleSettings.Assistant {
        /**
         * Every write gets an empty Bundle, which the screen reports as a module error. The apps
         * reply loses its first alias, leaving the aliases one shorter than the names.
         */
        @Override public Bundle call(String method, String key, Bundle extras) {
            if (method.equals("write")) return new Bundle();
            Bundle reply = super.call(method, key, extras);
            if (method.equals("apps")) reply.getStringArrayList("aliases").remove(0);
            return reply;
        }
    }

    /**
     * The switch stays checked after the tap because the write was refused. Voice names pair with
     * app names by index up to the shorter list. With one alias fewer, the second-to-last app has
     * a voice-name row and the last one has none.
     */
    @Test public void aFailedWriteKeepsTheOldValueAndVoiceNamesFollowTheShortestList() {
        Robolectric.setupContentProvider(Refusing.class, "ru.borz.assistant.settings");
        installApps();
        open("Ассистент");
        tap(screen, "Вызов голосом");
        assertTrue(((Switch) find(screen, "Вызов голосом", Switch.class::isInstance)).isChecked());
        assertEquals("Нет связи с модулем: Ошибка модуля", text("Нет связи"));
        tap((View) find(screen, "Вызов").getParent(), "Приложения");
        ArrayList<String> names = activity.getContentResolver().call(
            Uri.parse("content://ru.borz.assistant.settings"), "apps", null, null).getStringArrayList("names");
        assertNotNull(find(screen, "Голосовое имя: " + names.get(names.size() - 2)));
        assertNull(find(screen, "Голосовое имя: " + names.get(names.size() - 1)));
    }

    /**
     * The start button stays disabled until both sides are chosen. Both apps are started in an
     * order the test does not rely on, so the package names are sorted before comparing.
     */
    @Test public void splitPicksBothSidesStartsAndStops() {
        HeadUnit.providers();
        installApps();
        open("Сплит");
        assertFalse(find(screen, "Запустить сплит").isEnabled());
        tap(screen, "Выбрать приложение");
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(find(screen, "Запустить сплит").isEnabled());
        tap(screen, "Выбрать приложение");
        shadowOf(dialog()).clickOnItem(1);
        assertNotNull(find(screen, "HUD Speed"));
        assertNotNull(find(screen, "Мой автомобиль"));
        tap(screen, "Запустить сплит");
        assertEquals("Запуск выбранной пары…", text("Запуск"));
        ArrayList<String> started = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            started.add(shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        }
        started.sort(null);
        assertEquals(Arrays.asList("air.strelkahudfree", "local.camry80.cabinet"), started);
        tap(screen, "Закрыть сплит");
        assertEquals("Команда закрытия отправлена", text("Команда"));
    }

    /**
     * The main looper is moved 600 ms ahead so the delayed confirmation reaches the screen. The
     * global setting must then read 1, and a second tap turns the switch off again.
     */
    @Test public void projectionSwitchIsConfirmedBySystemUi() {
        HeadUnit.providers();
        open("Проекция");
        Switch control = (Switch) find(screen, "Вывод на приборку тремя пальцами");
        assertFalse(control.isChecked());
        tap(screen, "Вывод на приборку тремя пальцами");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals("Настройка сохранена", text("Настройка"));
        assertTrue(((Switch) find(screen, "Вывод на приборку тремя пальцами")).isChecked());
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), "camry_projection_gestures_enabled", -1));
        tap(screen, "Вывод на приборку тремя пальцами");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(((Switch) find(screen, "Вывод на приборку тремя пальцами")).isChecked());
    }

    /**
     * No providers are set up here, so each section must show its unavailable state: disabled
     * controls, a retry prompt or a note.
     */
    @Test public void withoutTheHeadUnitAppsEveryScreenSaysSo() {
        open("Поддержка");
        assertNotNull(find(screen, "Проверить снова"));
        open("Системный комплект");
        // The predicate keeps only a view whose class is exactly Button among the views with this
        // text.
        assertFalse(find(screen, "Проверить", shown -> shown.getClass() == Button.class).isEnabled());
        open("Восстановление");
        assertFalse(find(screen, "Восстановить комплект", View::isClickable).isEnabled());
        open("Ассистент");
        assertNotNull(find(screen, "Не удалось получить настройки"));
        assertNotNull(find(screen, "Повторить"));
        open("Проекция");
        assertFalse(find(screen, "Вывод на приборку тремя пальцами").isEnabled());
        assertNotNull(find(screen, "Для переключателя требуется совместимое обновление интерфейса ГУ."));
    }
}
