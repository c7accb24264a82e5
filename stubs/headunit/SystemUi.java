package headunit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for the head unit's SystemUI: applies the projection switch that the store asks for
 * with local.camry80.projection.CONTROL.
 */
public class SystemUi extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Settings.Global.putInt(context.getContentResolver(), "camry_projection_gestures_enabled",
            intent.getBooleanExtra("gestures_enabled", false) ? 1 : 0);
    }
}
