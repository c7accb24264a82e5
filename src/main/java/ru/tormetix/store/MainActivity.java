/*
 * Builds the store's single screen in code and runs the app download-and-install flow. open swaps
 * the right-hand body between sections. The apps section reuses one DownloadPanel and one tile
 * grid, which catalog fills from the saved catalog and then from a fresh fetch. appInstall takes a
 * new run number, downloads on a worker thread, checks size and SHA-256, and hands the file to a
 * PackageInstaller session. Every worker result reaches the UI through the main Handler and is
 * dropped once run has moved on, while the session callback and the status broadcast update the
 * shared TransferState only for the session it records.
 */
package ru.tormetix.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The store's one screen: a navigation column on the left and the chosen section on the right.
 * The apps section shows the signed catalog and the download centre for one transfer at a time.
 */
public class MainActivity extends Activity {
    /**
     * Order matters: open switches on the index into this array, so index 0 is the apps section.
     * ICONS must keep the same length and order.
     */
    static final String[] SECTIONS = {"Приложения", "Ассистент", "Сплит", "Проекция",
        "Системный комплект", "Восстановление", "Поддержка"};
    private static final int[] ICONS = {R.drawable.nav_apps, R.drawable.nav_mic,
        R.drawable.nav_developer_board, R.drawable.nav_sound_wave_circle,
        R.drawable.nav_arrow_download, R.drawable.nav_arrow_counterclockwise, R.drawable.nav_headset};
    /**
     * Width of the navigation column in dp; tiles subtracts it again to get the width left for the
     * grid.
     */
    private static final int NAV = 270;
    /**
     * Shared by the panel, the callbacks and the tests. In the shown code it is written only on
     * the main thread, because workers change it through main.post.
     */
    final TransferState state = new TransferState();
    private final ArrayList<Button> navigation = new ArrayList<>();
    private LinearLayout body;
    private TextView status;
    private DownloadPanel panel;
    private LinearLayout grid;
    private ArrayList<StoreCatalog.Entry> entries = new ArrayList<>();
    /**
     * Entry of the latest started transfer. It stays set after the transfer ends, so every check
     * pairs it with state.animated().
     */
    private StoreCatalog.Entry transfer;
    // Each transfer and each cancel takes a new number, so a stopped thread's late posts are
    // dropped.
    private volatile int run;
    /**
     * Every worker result reaches the UI through this Handler on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Registered with the main Handler, so it runs on the UI thread. It ignores other sessions and
     * any update once the phase has left INSTALL. Progress comes as a 0 to 1 fraction, so 0.42 is
     * shown as 42.
     */
    private final PackageInstaller.SessionCallback progress = new PackageInstaller.SessionCallback() {
        @Override public void onCreated(int id) {}
        @Override public void onBadgingChanged(int id) {}
        @Override public void onActiveChanged(int id, boolean active) {}
        @Override public void onFinished(int id, boolean success) {}
        @Override public void onProgressChanged(int id, float value) {
            if (id != state.session || state.phase != TransferState.Phase.INSTALL) return;
            state.installedProgress = (int) (value * 100);
            panel.render(state);
        }
    };
    /**
     * Reads the outcome from the store preferences, not from the intent. A result for another
     * session, or when no session is recorded, is ignored.
     */
    private final BroadcastReceiver installed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = getSharedPreferences("store", Context.MODE_PRIVATE);
            if (state.session < 0 || prefs.getInt("last_install_session", -1) != state.session) return;
            // A missing code counts as failure, so a record without a code ends in ERROR rather
            // than SUCCESS.
            int code = prefs.getInt("last_install_code", PackageInstaller.STATUS_FAILURE);
            // Pending user action becomes CONFIRM; every status other than success or pending
            // becomes ERROR.
            state.phase = code == PackageInstaller.STATUS_SUCCESS ? TransferState.Phase.SUCCESS
                : code == PackageInstaller.STATUS_PENDING_USER_ACTION ? TransferState.Phase.CONFIRM
                : TransferState.Phase.ERROR;
            state.message = prefs.getString("last_install", "");
            show();
        }
    };

    /**
     * Builds the whole view tree in code: the navigation column at a fixed width and the content
     * column taking the rest by weight.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // In the layout params below, -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(StoreStyle.BG);
        LinearLayout nav = column();
        pad(nav, 16, 20, 16, 20);
        nav.setBackgroundColor(StoreStyle.DEEP);
        root.addView(nav, new LinearLayout.LayoutParams(dp(NAV), -1));
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.wordmark);
        wordmark.setContentDescription("ZX Store");
        nav.addView(wordmark, new LinearLayout.LayoutParams(-1, dp(56)));
        for (int index = 0; index < SECTIONS.length; index++) {
            Button item = button(SECTIONS[index]);
            item.setTextSize(16);
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(ICONS[index], 0, 0, 0);
            item.setCompoundDrawablePadding(dp(12));
            item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // Copied into an effectively final local so each listener keeps its own index.
            int section = index;
            item.setOnClickListener(v -> open(section));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(60));
            params.topMargin = dp(10);
            nav.addView(item, params);
            navigation.add(item);
        }
        // This weighted empty view takes the spare height and pushes the maker image to the bottom
        // of the column.
        nav.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        ImageView maker = new ImageView(this);
        maker.setImageResource(R.drawable.tormetix);
        maker.setContentDescription("TORMETIX");
        nav.addView(maker, new LinearLayout.LayoutParams(-1, dp(40)));

        LinearLayout content = column();
        pad(content, 24, 20, 24, 0);
        root.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        status = label("", 15, StoreStyle.MUTED, false);
        pad(status, 0, 0, 0, 10);
        content.addView(status);
        ScrollView scroll = new ScrollView(this);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        pad(body, 0, 0, 0, 20);
        scroll.addView(body);
        // The panel and the grid are built once and re-attached by open, so transfer progress
        // survives a switch of sections.
        panel = new DownloadPanel(this);
        grid = column();
        setContentView(root);

        // Both listeners live as long as the activity; onDestroy removes them again.
        getPackageManager().getPackageInstaller().registerSessionCallback(progress, main);
        // Not exported, so other apps cannot deliver this action to it.
        registerReceiver(installed, new IntentFilter("ru.tormetix.store.INSTALL_STATUS"),
            Context.RECEIVER_NOT_EXPORTED);
        open(0);
    }

    /**
     * Undoes both registrations from onCreate, so neither the installer nor the system keeps a
     * listener that refers to this activity.
     */
    @Override protected void onDestroy() {
        unregisterReceiver(installed);
        getPackageManager().getPackageInstaller().unregisterSessionCallback(progress);
        super.onDestroy();
    }

    /**
     * Marks the chosen navigation button, clears the body and builds the section. Every call
     * builds a fresh module screen, and reopening the apps section fetches the catalog again.
     */
    void open(int section) {
        for (int index = 0; index < navigation.size(); index++) {
            navigation.get(index).setSelected(index == section);
            navigation.get(index).setTextColor(index == section ? StoreStyle.GREEN : StoreStyle.WHITE);
        }
        body.removeAllViews();
        status.setText(SECTIONS[section]);
        switch (section) {
            case 0:
                // The same panel and grid come back each time. removeAllViews above detached them,
                // so adding them again does not throw for a view that already has a parent.
                body.addView(panel, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(16);
                body.addView(grid, params);
                catalog();
                break;
            case 1: new ModuleScreens(this).render("assistant", body); break;
            case 2: new ModuleScreens(this).render("split", body); break;
            case 3: new ModuleScreens(this).render("casting", body); break;
            case 4: new AgentPanel(this, body).render(true); break;
            case 5: new AgentPanel(this, body).render(false); break;
            // Index 6, and any other value, falls through to support.
            default: new SupportPanel(this, body).render();
        }
    }

    /**
     * Lets section screens replace the heading line that open set to the section name.
     */
    void moduleStatus(String text) { status.setText(text); }

    /** Shows the saved catalog at once, then the fresh one when it differs. */
    private void catalog() {
        // If loading fails, the previous list stays, which is empty on the first call.
        try {
            entries = StoreCatalog.saved(this);
        } catch (Exception ignored) {
            // No catalog was saved yet, or it no longer passes its checks.
        }
        tiles();
        // A running download or install keeps its panel; only an idle panel switches to the
        // catalog message.
        if (!state.animated()) {
            transfer = null;
            state.phase = TransferState.Phase.CATALOG;
            state.name = "Каталог";
            state.message = "Получаем подписанный каталог";
        }
        panel.render(state);
        // The fetch runs off the main thread. Both outcomes come back through main.post, so
        // entries and the views are touched only on the UI thread.
        new Thread(() -> {
            try {
                ArrayList<StoreCatalog.Entry> fresh = StoreCatalog.fetch(this);
                main.post(() -> {
                    // A changed catalog is redrawn. An equal one keeps its tiles and lets each
                    // shown entry take the fresh data, paired by index.
                    if (!StoreCatalog.same(entries, fresh)) {
                        entries = fresh;
                        tiles();
                    } else {
                        for (int index = 0; index < entries.size(); index++) {
                            entries.get(index).renew(fresh.get(index));
                        }
                    }
                    // Only a panel still on the catalog step moves to IDLE, so a transfer started
                    // during the fetch is not overwritten.
                    if (state.phase != TransferState.Phase.CATALOG) return;
                    state.phase = TransferState.Phase.IDLE;
                    state.message = "Каталог проверен · приложений: " + fresh.size();
                    panel.render(state);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (state.phase != TransferState.Phase.CATALOG) return;
                    state.phase = TransferState.Phase.ERROR;
                    // The suffix appears only when older entries are still on screen.
                    state.message = error.getMessage() + (entries.isEmpty() ? ""
                        : " · показан сохранённый каталог");
                    panel.render(state);
                });
            }
        }, "zx-store-catalog").start();
    }

    private void tiles() {
        grid.removeAllViews();
        // Grid width in dp is the screen width in pixels divided by density, minus the navigation
        // column and the 24 dp padding on each side of the content. A 1280 dp wide screen gives
        // 1280 - 270 - 48 = 962.
        int width = (int) (getResources().getDisplayMetrics().widthPixels
            / getResources().getDisplayMetrics().density) - NAV - 48;
        new AppTileGrid(this, grid, entries, width).render();
    }

    /** Redraws the panel and the tiles after a phase change of the transfer. */
    private void show() {
        panel.render(state);
        tiles();
    }

    /**
     * Returns the installed version code, or 0 when the package is absent. Callers treat 0 as not
     * installed.
     */
    long appCode(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (Exception absent) {
            return 0;
        }
    }

    /**
     * Picks the tile label. It is cancel while this entry transfers, install when the app is
     * absent, update when the app is older than the catalog, and otherwise the caller's open text.
     * Installed 2 against catalog 3 gives update.
     */
    String actionText(StoreCatalog.Entry entry, long code, String open) {
        if (canCancel(entry)) return "Отменить";
        if (code == 0) return "Установить";
        return code < entry.versionCode ? "Обновить" : open;
    }

    /**
     * An up-to-date app is enabled only if it has a launch intent. Install and update stay
     * disabled while any transfer animates, but the tile that runs the transfer stays enabled so
     * it can cancel.
     */
    boolean appActionEnabled(StoreCatalog.Entry entry, long code) {
        if (canCancel(entry)) return true;
        if (code >= entry.versionCode) return getPackageManager().getLaunchIntentForPackage(entry.packageName) != null;
        return transfer == null || !state.animated();
    }

    boolean canCancel(StoreCatalog.Entry entry) {
        return transfer != null && transfer.id.equals(entry.id) && state.animated();
    }

    /**
     * The version code is read from the device and shown next to the catalog's version name, size
     * and digest.
     */
    void appDetails(StoreCatalog.Entry entry) {
        long code = appCode(entry.packageName);
        new AlertDialog.Builder(this, R.style.ZXStoreDialog)
            .setTitle(entry.name)
            .setMessage((entry.description.isEmpty() ? "" : entry.description + "\n\n")
                + "Версия " + entry.version + " · " + TransferState.bytes(entry.size)
                + (code == 0 ? "\nНе установлено" : "\nУстановлена сборка " + code)
                + "\nПакет " + entry.packageName + "\nSHA-256 " + entry.sha256)
            .setPositiveButton("Закрыть", null)
            .show();
    }

    /**
     * An app without a launch intent leaves a note in the panel instead of failing.
     */
    void appOpen(StoreCatalog.Entry entry) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(entry.packageName);
        if (launch == null) {
            state.message = entry.name + " не запускается с ГУ";
            panel.render(state);
        } else {
            startActivity(launch);
        }
    }

    /** Starts a download of the entry, or stops the one that runs for it. */
    void appInstall(StoreCatalog.Entry entry) {
        if (canCancel(entry)) {
            cancel();
            return;
        }
        // An entry that fails current() is refused before any network work.
        if (!entry.current()) {
            state.phase = TransferState.Phase.ERROR;
            state.message = "Каталог устарел. Обновите каталог приложений";
            panel.render(state);
            return;
        }
        // Taking the new run number first makes every late post from an earlier worker drop out.
        int mine = ++run;
        transfer = entry;
        state.begin(entry.name, entry.packageName + ".apk", entry.version, entry.size,
            SystemClock.elapsedRealtime());
        show();
        new Thread(() -> {
            // File names come from the catalog digest. The .part file becomes .apk only after size
            // and hash match.
            File folder = new File(getCacheDir(), "verified");
            File part = new File(folder, entry.sha256 + ".part");
            File apk = new File(folder, entry.sha256 + ".apk");
            try {
                folder.mkdirs();
                download(entry, part, mine);
                // cancel() removed the files; a stopped thread leaves alone those of a new run.
                if (mine != run) return;
                // VERIFY is only posted; the checks below run without waiting for it to show.
                post(mine, () -> state.phase = TransferState.Phase.VERIFY);
                // Size is checked before the digest, so a short download fails without hashing.
                if (part.length() != entry.size) throw new SecurityException("Размер файла не совпадает с каталогом");
                if (!StoreCatalog.digest(part).equals(entry.sha256)) {
                    throw new SecurityException("SHA-256 файла не совпадает с каталогом");
                }
                if (!part.renameTo(apk)) throw new IllegalStateException("Не удалось сохранить файл");
                install(entry, apk, mine);
            } catch (Exception error) {
                // On any failure both files are deleted, so no half-checked APK stays in the
                // cache. The error post is dropped if the run has been cancelled meanwhile.
                part.delete();
                apk.delete();
                post(mine, () -> {
                    state.phase = TransferState.Phase.ERROR;
                    state.message = error.getMessage();
                });
            }
        }, "zx-store-download").start();
    }

    /**
     * Streams the APK into the .part file. A reply other than 200 throws before any file is
     * opened. The loop tests run after each read, so a cancel ends it and the method returns
     * normally, leaving appInstall to see the changed run.
     */
    private void download(StoreCatalog.Entry entry, File part, int mine) throws Exception {
        HttpURLConnection connection = StoreCatalog.open("/v1/store/apps/" + entry.packageName + ".apk");
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("Файл недоступен: HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                int read;
                while ((read = input.read(buffer)) != -1 && mine == run) {
                    output.write(buffer, 0, read);
                    received += read;
                    // This final copy of the count is what the lambda captures. Each chunk of up
                    // to 64 KiB posts one progress update, which is dropped if the run has
                    // changed.
                    long bytes = received;
                    main.post(() -> {
                        if (mine != run) return;
                        state.received(bytes, SystemClock.elapsedRealtime());
                        panel.render(state);
                    });
                }
            }
        } finally {
            // Runs on success, on an HTTP error and on a stream failure alike.
            connection.disconnect();
        }
    }

    /**
     * Creates a full-install session for the package, records it, copies the verified file in and
     * commits. A cancel during the copy abandons the session instead of committing it.
     */
    private void install(StoreCatalog.Entry entry, File apk, int mine) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(entry.packageName);
        params.setSize(apk.length());
        int id = installer.createSession(params);
        // The receiver acts only on the stored session, so it is stored before the commit.
        getSharedPreferences("store", Context.MODE_PRIVATE).edit()
            .putInt("active_session", id).commit();
        // Session and phase go through post, so a cancelled run never stores its session in state.
        post(mine, () -> {
            state.session = id;
            state.phase = TransferState.Phase.INSTALL;
            state.message = "Устанавливаем " + entry.name;
        });
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // fsync makes the written bytes durable in the session before the commit.
                session.fsync(output);
            }
            if (mine != run) {
                session.abandon();
                return;
            }
            Intent intent = new Intent(this, InstallReceiver.class)
                .putExtra("session_id", id)
                .putExtra("package", entry.packageName)
                .putExtra("sha256", entry.sha256);
            // The session id is used as request code, so each session gets its own PendingIntent.
            // The intent is mutable so the installer can add its status extras before
            // InstallReceiver gets it.
            session.commit(PendingIntent.getBroadcast(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** Stops the running transfer: the download ends, an install session is abandoned. */
    private void cancel() {
        // Bumping run first stops the download loop and makes pending worker posts drop out.
        run++;
        if (state.session >= 0) {
            // The session may already be finished or gone, so a failure here is ignored.
            try { getPackageManager().getPackageInstaller().abandonSession(state.session); }
            catch (RuntimeException ignored) {}
        }
        getSharedPreferences("store", Context.MODE_PRIVATE).edit()
            .remove("active_session").commit();
        File folder = new File(getCacheDir(), "verified");
        // transfer is non-null here because cancel is reached only after canCancel.
        new File(folder, transfer.sha256 + ".part").delete();
        new File(folder, transfer.sha256 + ".apk").delete();
        state.phase = TransferState.Phase.IDLE;
        state.message = "Загрузка отменена";
        show();
    }

    /** Applies a change of the transfer on the main thread, unless the transfer was stopped. */
    private void post(int mine, Runnable change) {
        // run is checked when the change is applied on the main thread, not when it is posted, so
        // a cancel in between wins.
        main.post(() -> {
            if (mine != run) return;
            change.run();
            show();
        });
    }

    /**
     * Sizes passed to these helpers are in dp; StoreStyle converts them to pixels.
     */
    int dp(int value) { return StoreStyle.dp(this, value); }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * sp is a text size in scaled pixels.
     */
    TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    GradientDrawable shape(int fill, int stroke, int radius) { return StoreStyle.shape(this, fill, stroke, radius); }

    Button button(String label) { return StoreStyle.button(this, label, false); }
}
