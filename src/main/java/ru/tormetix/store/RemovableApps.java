/*
 * Asks a content provider whether a just-installed app can be uninstalled by the user and reduces
 * the answer to a message for the install receiver. The result has three forms: null for a system
 * app or an app the agent skips as core, an empty string when removal is confirmed, and any other
 * text as the complete message when the check fails.
 */
package ru.tormetix.store;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

/** Asks ZXAgent whether the installed app can be removed by the user. */
final class RemovableApps {
    static String check(Context context, String app, String apkSha256) {
        try {
            if (app == null || apkSha256 == null) {
                throw new SecurityException("Нет идентификатора установленного APK");
            }
            ApplicationInfo installed = context.getPackageManager()
                    .getApplicationInfo(app, 0);
            // System apps return null and skip the agent query.
            if ((installed.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return null;
            Bundle arguments = new Bundle();
            arguments.putString("package", app);
            arguments.putString("sha256", apkSha256);
            Bundle reply = context.getContentResolver().call(
                    Uri.parse("content://ru.tormetix.support.state"),
                    "store_user_app_removable", null, arguments);
            if (reply == null) throw new IllegalStateException("ZXAgent не ответил");
            if (reply.containsKey("error")) {
                throw new IllegalStateException(reply.getString("error"));
            }
            JSONObject result = new JSONObject(reply.getString("json", "{}"));
            // The reply must have ok true and, unless the app is skipped as core, an explicit
            // uninstall_blocked false, because a missing flag counts as blocked. So {"ok":true}
            // fails, and {"ok":true,"uninstall_blocked":false} returns an empty string.
            if (!result.optBoolean("ok")
                    || (!result.optBoolean("skipped_core")
                    && result.optBoolean("uninstall_blocked", true))) {
                throw new IllegalStateException("Нет подтверждения доступности удаления");
            }
            return result.optBoolean("skipped_core")
                    ? null : "";
        } catch (Exception e) {
            // Every failure becomes a message, including a package that is not installed, a
            // missing reply, an agent error and bad JSON, so the caller never has to catch an
            // exception.
            return "Приложение установлено. Не удалось проверить доступность удаления: "
                    + e.getMessage();
        }
    }
}
