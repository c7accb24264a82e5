/*
 * Handles the status callback of a PackageInstaller session and acts only when its session id
 * matches active_session in the store preferences. If the system asks for user confirmation, it
 * opens the system dialog or, when one_tap_install is set or the dialog cannot start, abandons the
 * session and reports it as blocked. On success it runs RemovableApps.check on a worker thread to
 * choose the final message. Every reported outcome goes through finish, which saves the result in
 * preferences and sends an in-app INSTALL_STATUS broadcast.
 */
package ru.tormetix.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

public final class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The custom session_id extra is read first; the installer's own session extra and then -1
        // are fallbacks.
        int session = intent.getIntExtra("session_id", intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID, -1));
        // Callbacks for sessions other than the active one are dropped, so a late result from an
        // earlier install cannot overwrite the current state.
        if (session < 0 || context.getSharedPreferences("store", Context.MODE_PRIVATE)
                .getInt("active_session", -1) != session) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // This branch runs only when one-tap install is off. With it on, a confirmation
            // request means the silent install was not allowed.
            if (!context.getResources().getBoolean(R.bool.one_tap_install)) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                try {
                    if (confirmation == null) throw new IllegalStateException();
                    // NEW_TASK is needed to start an activity from a receiver's non-activity
                    // context. The saved status stays PENDING_USER_ACTION, and the final result
                    // comes in a later callback.
                    context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish(context, intent, session, status,
                            "Подтвердите установку в окне Android");
                    return;
                } catch (RuntimeException ignored) {
                }
            }
            // Reached when one-tap install is on, the confirmation intent is missing or launching
            // it failed. Abandoning closes the session so it cannot stay waiting.
            try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
            catch (RuntimeException ignored) {}
            finish(context, intent, session, PackageInstaller.STATUS_FAILURE_BLOCKED,
                    "Android запросил подтверждение. Проверьте разрешение автоустановки ZX Store.");
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            String packageName = intent.getStringExtra("package");
            String sha256 = intent.getStringExtra("sha256");
            // goAsync keeps the broadcast open after onReceive returns, so the blocking
            // content-provider query can run off the main thread.
            PendingResult result = goAsync();
            new Thread(() -> {
                try {
                    String outcome = RemovableApps.check(context, packageName, sha256);
                    if (outcome == null) outcome = "Установка завершена";
                    else if (outcome.isEmpty()) outcome = "Установка завершена · приложение можно удалить";
                    finish(context, intent, session, status, outcome);
                } finally {
                    // Runs even if the check or the save throws, so the pending broadcast is
                    // always released.
                    result.finish();
                }
            }, "zx-store-app-policy").start();
            return;
        }
        // The failure text uses the installer's message, or the numeric status code when there is
        // no message.
        String finalMessage = status == PackageInstaller.STATUS_SUCCESS
                ? "Установка завершена" : "Ошибка установки: "
                + (message == null ? status : message);
        finish(context, intent, session, status, finalMessage);
    }

    private static void finish(Context context, Intent intent, int session,
            int status, String message) {
        // Checked again because the async success path can finish after a new session has become
        // active.
        if (context.getSharedPreferences("store", Context.MODE_PRIVATE).getInt("active_session", -1)
                != session) return;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            File cache = new File(context.getCacheDir(), "verified");
            String sha256 = intent.getStringExtra("sha256");
            // Only a 64-character lowercase hex digest is used as a file name, which keeps the
            // deleted paths inside the verified cache folder.
            if (sha256 != null && sha256.matches("[a-f0-9]{64}")) {
                new File(cache, sha256 + ".apk").delete();
                new File(cache, sha256 + ".part").delete();
            }
        }
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // listener that reads them after the broadcast sees the new result.
        context.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
                .putString("last_install", message)
                .putInt("last_install_session", session)
                .putInt("last_install_code", status)
                .apply();
        Intent broadcast = new Intent("ru.tormetix.store.INSTALL_STATUS");
        // Limiting the broadcast to this package keeps other apps from receiving the install
        // status.
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
    }
}
