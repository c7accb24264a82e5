package headunit;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-ins of the head unit for the start command and the tests: the catalog server
 * (stubs/CatalogServer.java, in its own JVM), the providers of the other apps and SystemUI.
 * It also has the few steps a user takes: wait, find a text on screen, tap it.
 */
public final class HeadUnit {
    public static final File DIR = new File(System.getProperty("stub.dir", "target/stub"));
    private static Process server;
    public static SupportAgent support;

    /** Starts the catalog server unless it answers already; it stops with this JVM. */
    public static synchronized void server() throws Exception {
        if (serving()) return;
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/CatalogServer.java", DIR.getPath()).inheritIO().start();
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int tries = 0; tries < 300 && !serving(); tries++) Thread.sleep(100);
        if (!serving()) throw new IllegalStateException("Catalog server did not start");
    }

    /** Stops the catalog server this JVM started. */
    public static synchronized void stopServer() throws Exception {
        if (server == null) return;
        server.destroy();
        server.waitFor();
        server = null;
    }

    static boolean serving() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception down) {
            return false;
        }
    }

    /** Registers the support agent, the assistant, split screen and SystemUI with its setting. */
    public static void providers() {
        support = Robolectric.setupContentProvider(SupportAgent.class, "ru.tormetix.support.state");
        Robolectric.setupContentProvider(ModuleSettings.Assistant.class, "ru.borz.assistant.settings");
        Robolectric.setupContentProvider(ModuleSettings.Split.class, "ru.borz.split.settings");
        Context app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), "camry_projection_gestures_enabled", 0);
        app.registerReceiver(new SystemUi(), new IntentFilter("local.camry80.projection.CONTROL"),
            Context.RECEIVER_EXPORTED);
    }

    /** Lets the main thread run, its clock following real time, until done or 15 s passed. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The first view on screen whose text or description starts with the given text, or null. */
    public static View find(View view, String text) { return find(view, text, shown -> true); }

    /** The first such view that also passes the test, for example SeekBar.class::isInstance. */
    public static View find(View view, String text, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence described = view.getContentDescription();
        if (((shown != null && shown.toString().startsWith(text))
            || (described != null && described.toString().startsWith(text)))
            && test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the control with that text or the one that holds the text, as a user would. */
    public static void tap(View root, String text) {
        View view = find(root, text, shown -> shown.isClickable() && text.equals(shown instanceof TextView
            ? ((TextView) shown).getText().toString() : String.valueOf(shown.getContentDescription())));
        if (view == null) view = find(root, text, View::isClickable);
        if (view == null) view = find(root, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) throw new AssertionError("Nothing to tap: " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
