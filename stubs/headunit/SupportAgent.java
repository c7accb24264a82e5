/*
 * Answers come from the fields. allow, revoke and status report remote access from enabled and
 * online. agent_check lists the components whose installed version is below their AVAILABLE
 * version, agent_bundle stages that list, and agent_apply installs it and keeps a backup of the
 * old versions. A later agent_rollback restores that backup once and then empties it.
 */
package headunit;

import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for TormeTix Support and its system agent, content://ru.tormetix.support.state:
 * remote access of the car, the system kit's components with their updates and recovery, and the
 * agent's answer whether an app the store installed can be removed. It answers from its state.
 */
public class SupportAgent extends CallProvider {
    /** Components of the system kit the agent can get: id, name, newest version, size. */
    static final String[][] AVAILABLE = {
        {"core", "Системная основа ZXAgent", "4", "2800000"},
        {"launcher", "Оболочка TORMETIX", "7", "5400000"},
        {"camera", "Перевод камеры", "2", "640000"},
    };
    static final String[] CORE = {"ru.borz.assistant", "local.camry80.cabinet", "ru.tormetix.store"};
    /** Whether the head unit reaches the support server; a test turns it off. */
    public boolean online = true;
    private boolean enabled, pendingRevoke, staged, reboot;
    private final Map<String, Integer> installed = new HashMap<>(Map.of("core", 3, "launcher", 7, "camera", 1));
    private Map<String, Integer> backup = new HashMap<>();
    private JSONArray files = new JSONArray();
    private String updateStatus = "", recoveryStatus = "", progress = "";

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        // Every agent action that changes files needs the driver's confirmation; a check does not.
        if (method.matches("agent_(bundle|apply|restore|rollback.*)")
                && !(extras != null && extras.getBoolean("stationary_confirmed"))) {
            return error("Нужно подтверждение");
        }
        try {
            switch (method) {
                case "allow": enabled = true; return support(reply);
                case "revoke":
                    enabled = false;
                    // A revoke made while offline stays pending until a status call made while
                    // online clears it.
                    pendingRevoke = !online;
                    return support(reply);
                case "status":
                    if (online) pendingRevoke = false;
                    return support(reply);
                case "agent_status":
                    reply.putBoolean("installed", true);
                    reply.putInt("update_api", 2);
                    reply.putBoolean("busy", false);
                    reply.putString("update_status", updateStatus);
                    reply.putString("recovery_status", recoveryStatus);
                    reply.putString("update_files", files.toString());
                    reply.putString("update_blocked", "[]");
                    reply.putBoolean("update_staged", staged);
                    reply.putString("update_progress", progress);
                    reply.putBoolean("reboot_required", reboot);
                    return reply;
                case "agent_check":
                    files = new JSONArray();
                    for (String[] component : AVAILABLE) {
                        if (component[0].equals("camera") && !extras.getBoolean("include_camera")) continue;
                        // With the starting versions, core (3 below 4) is listed and launcher (7,
                        // not below 7) is skipped; camera (1 below 2) is listed only with
                        // include_camera.
                        if (installed.get(component[0]) >= Integer.parseInt(component[2])) continue;
                        files.put(new JSONObject().put("id", component[0]).put("name", component[1])
                            .put("size", Long.parseLong(component[3])));
                    }
                    staged = false;
                    progress = "";
                    updateStatus = files.length() == 0 ? "Новых системных обновлений нет"
                        : "Доступно компонентов: " + files.length();
                    return ok(reply);
                case "agent_bundle":
                    if (files.length() == 0) return error("Сначала проверьте обновления");
                    staged = true;
                    updateStatus = "Комплект загружен, его можно установить";
                    return ok(reply);
                case "agent_apply":
                    if (!staged) return error("Сначала обновите комплект");
                    backup = new HashMap<>(installed);
                    for (int index = 0; index < files.length(); index++) {
                        String id = files.getJSONObject(index).getString("id");
                        for (String[] component : AVAILABLE) {
                            if (component[0].equals(id)) installed.put(id, Integer.parseInt(component[2]));
                        }
                    }
                    progress = "Установлено компонентов: " + files.length();
                    files = new JSONArray();
                    staged = false;
                    updateStatus = "Все компоненты уже актуальны";
                    reboot = true;
                    return ok(reply);
                case "agent_restore":
                    recoveryStatus = "Комплект восстановлен из резерва";
                    reboot = true;
                    return ok(reply);
                case "agent_rollback":
                    if (backup.isEmpty()) return error("Резерва системного обновления нет");
                    installed.putAll(backup);
                    backup.clear();
                    recoveryStatus = "Обновление отменено";
                    reboot = true;
                    return ok(reply);
                case "agent_rollback_apps":
                    recoveryStatus = "Сохранённые версии приложений возвращены";
                    return ok(reply);
                case "store_user_app_removable":
                    String app = extras.getString("package", "");
                    boolean present = !extras.getString("sha256", "").isEmpty();
                    try { getContext().getPackageManager().getPackageInfo(app, 0); }
                    catch (PackageManager.NameNotFoundException absent) { present = false; }
                    boolean core = Arrays.asList(CORE).contains(app);
                    reply.putString("json", new JSONObject().put("ok", present).put("skipped_core", core)
                        .put("uninstall_blocked", !present).toString());
                    return reply;
                default:
                    return error("Неизвестный метод " + method);
            }
        } catch (Exception failure) {
            return error(failure.toString());
        }
    }

    private Bundle support(Bundle reply) {
        // Every reply carries this same fixed VIN.
        reply.putString("vin", "JTNB23HK603012345");
        reply.putBoolean("enabled", enabled);
        reply.putBoolean("connected", enabled && online);
        reply.putBoolean("pending_revoke", pendingRevoke);
        reply.putString("last_error", online ? "" : "Нет связи с сервером поддержки");
        return reply;
    }

    private static Bundle ok(Bundle reply) {
        reply.putBoolean("ok", true);
        return reply;
    }
}
