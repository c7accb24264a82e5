package headunit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in: the head unit's package installer, for Robolectric. It keeps what the app
 * writes into an install session and, once the session is committed, does what the device does:
 * parses the APK, reports progress, installs it with its launcher activity and sends the
 * committed IntentSender its status. Registered in robolectric.properties.
 */
@Implements(PackageInstaller.Session.class)
public class DeviceInstaller extends ShadowPackageInstaller.ShadowSession {
    /** What the device answers to the next commit, then success again; only a test changes it. */
    public static int answer = PackageInstaller.STATUS_SUCCESS;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /**
     * Every name and offset go into one buffer here, unlike Android, where each name is a separate
     * file in the session and the offset places the bytes.
     */
    @Override @Implementation
    protected OutputStream openWrite(String name, long offset, long length) { return written; }

    /**
     * The outcome here is the static answer and whether the APK parses, unlike Android, which also
     * checks the package itself, for example its signature.
     */
    @Override @Implementation
    protected void commit(IntentSender receiver) {
        int reply = answer;
        answer = PackageInstaller.STATUS_SUCCESS;
        new Handler(Looper.getMainLooper()).post(() -> install(receiver, reply));
    }

    /** Installs the APK file on the head unit with its launcher activities; null if it does not parse. */
    public static PackageInfo place(File apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        if (info == null) return null;
        // Activities added one by one get the intent filters that make them start.
        ActivityInfo[] activities = info.activities;
        info.activities = null;
        shadowOf(pm).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ActivityInfo activity : activities) {
            shadowOf(pm).addOrUpdateActivity(activity);
            // Every activity gets the launcher filter here, whatever its manifest declares, unlike
            // Android, which uses only the manifest's filters.
            shadowOf(pm).addIntentFilterForActivity(new ComponentName(info.packageName, activity.name), launcher);
        }
        return info;
    }

    private void install(IntentSender receiver, int reply) {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        int id = ReflectionHelpers.getField(this, "sessionId");
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
        try {
            shadowOf(pm.getPackageInstaller()).setSessionProgress(id, 0.5f);
            File apk = new File(context.getCacheDir(), "device-session-" + id + ".apk");
            Files.write(apk.toPath(), written.toByteArray());
            PackageInfo info = reply == PackageInstaller.STATUS_SUCCESS ? place(apk)
                : pm.getPackageArchiveInfo(apk.getPath(), 0);
            apk.delete();
            if (info == null) {
                reply = PackageInstaller.STATUS_FAILURE_INVALID;
                status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Пакет повреждён");
            } else if (reply == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                status.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            } else if (reply != PackageInstaller.STATUS_SUCCESS) {
                status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Установка отклонена ГУ");
            }
            receiver.sendIntent(context, 0, status.putExtra(PackageInstaller.EXTRA_STATUS, reply), null, null);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
