package headunit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-ins for the settings providers of the head unit's voice assistant
 * (content://ru.borz.assistant.settings) and split screen (content://ru.borz.split.settings).
 * Both keep what is written and read it back; each answers only its own methods.
 */
public abstract class ModuleSettings extends CallProvider {
    final Bundle stored = new Bundle();

    @Override public Bundle call(String method, String key, Bundle extras) {
        Bundle reply = new Bundle();
        if (method.equals("read")) {
            reply.putAll(stored);
        } else if (method.equals("write")) {
            if (key == null || extras == null || !extras.containsKey("value")) return error("Нет ключа или значения");
            Object value = extras.get("value");
            if (value instanceof Boolean) stored.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) stored.putInt(key, (Integer) value);
            else stored.putString(key, String.valueOf(value));
        } else if (!answer(method, reply)) {
            return error("Неизвестный метод " + method);
        }
        reply.putBoolean("ok", true);
        return reply;
    }

    /** Fills the reply of a method of this module; false for one it does not know. */
    abstract boolean answer(String method, Bundle reply);

    /** The voice assistant: its settings and the voice names of the launcher apps. */
    public static class Assistant extends ModuleSettings {
        @Override boolean answer(String method, Bundle reply) {
            if (!method.equals("apps")) return false;
            PackageManager pm = getContext().getPackageManager();
            ArrayList<String> names = new ArrayList<>(), packages = new ArrayList<>(), aliases = new ArrayList<>();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
                String name = info.loadLabel(pm).toString();
                names.add(name);
                packages.add(info.activityInfo.packageName);
                aliases.add(stored.getString("app_alias_" + info.activityInfo.packageName, name));
            }
            reply.putStringArrayList("names", names);
            reply.putStringArrayList("packages", packages);
            reply.putStringArrayList("aliases", aliases);
            return true;
        }
    }

    /** Split screen: starts the stored left and right apps side by side, and closes them. */
    public static class Split extends ModuleSettings {
        @Override public Bundle call(String method, String key, Bundle extras) {
            if (method.equals("start") && (stored.getString("left", "").isEmpty()
                    || stored.getString("right", "").isEmpty())) {
                return error("Выберите приложения для обеих частей");
            }
            return super.call(method, key, extras);
        }

        @Override boolean answer(String method, Bundle reply) {
            if (method.equals("start")) {
                for (String side : new String[] {"left", "right"}) {
                    getContext().startActivity(new Intent(Intent.ACTION_MAIN)
                        .setComponent(ComponentName.unflattenFromString(stored.getString(side)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                stored.putBoolean("running", true);
                return true;
            }
            if (!method.equals("stop")) return false;
            stored.putBoolean("running", false);
            return true;
        }
    }
}
