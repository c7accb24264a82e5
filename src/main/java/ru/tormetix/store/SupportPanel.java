/*
 * Shows and changes remote-support state by calling a content provider through
 * ContentResolver.call, then rebuilding the target layout from the returned Bundle. render()
 * requests "status". Each action button calls its own method and redraws from that reply, so every
 * click removes and recreates all views. Call failures become a Bundle with an "error" key, so the
 * error view appears instead of an exception.
 */
package ru.tormetix.store;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SupportPanel {
    private static final Uri STATE =
        Uri.parse("content://ru.tormetix.support.state");
    private final MainActivity host;
    private final LinearLayout target;

    SupportPanel(MainActivity host, LinearLayout target) {
        this.host = host;
        this.target = target;
    }

    /**
     * Any exception from the provider, for example when it is not installed, becomes an "error"
     * Bundle, so callers never see a throw. A null reply is handled in render.
     */
    private Bundle call(String method) {
        try {
            return host.getContentResolver().call(STATE, method, null, null);
        } catch (Exception error) {
            Bundle result = new Bundle();
            result.putString("error",
                "TormeTix Support не установлен или недоступен: " + error.getMessage());
            return result;
        }
    }

    private void line(String value, int sp, int color) {
        TextView view = host.label(value, sp, color, false);
        host.pad(view, 0, 0, 0, 12);
        target.addView(view);
    }

    private void action(String caption, String method) {
        Button button = host.button(caption);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, host.dp(48));
        params.bottomMargin = host.dp(12);
        target.addView(button, params);
        // The reply of the clicked method itself is rendered, not a separate status query.
        button.setOnClickListener(view -> render(call(method)));
    }

    void render() {
        render(call("status"));
    }

    private void render(Bundle state) {
        target.removeAllViews();
        // A null reply or an error shows only the message, a hint and a retry button.
        if (state == null || state.containsKey("error")) {
            line(state == null ? "Не удалось получить состояние поддержки"
                : state.getString("error"), 17, StoreStyle.WHITE);
            line("Установите привилегированный TormeTix Support через TormeTix на компьютере.",
                14, StoreStyle.MUTED);
            action("Проверить снова", "status");
            return;
        }
        String vin = state.getString("vin", "");
        boolean allowed = state.getBoolean("enabled");
        boolean connected = state.getBoolean("connected");
        boolean pending = state.getBoolean("pending_revoke");
        line("Автомобиль · " + (vin.isEmpty() ? "не привязан" : vin),
            19, StoreStyle.WHITE);
        // A pending revoke takes priority over the allowed state, and the accent colour is used
        // only while connected.
        line(pending ? "Доступ отзывается при восстановлении интернета"
                : allowed ? (connected ? "Подключено к catalog-host.example"
                    : "Доступ разрешён · ожидание соединения")
                    : "Удалённый доступ выключен",
            16, connected ? StoreStyle.ACCENT : StoreStyle.MUTED);
        String error = state.getString("last_error", "");
        if (!error.isEmpty()) line("Последнее состояние: " + error,
            13, StoreStyle.MUTED);
        line("Разрешение действует после перезагрузки ГУ и перебоев сети до отзыва.",
            14, StoreStyle.MUTED);
        // Enabled shows revoke. Disabled without a pending revoke shows allow, and a pending
        // revoke shows neither. Refresh is always added, so enabled = false with pending = true
        // leaves only the refresh button.
        if (allowed) action("Отозвать удалённый доступ", "revoke");
        else if (!pending) action("Разрешить удалённый доступ", "allow");
        action("Обновить статус", "status");
    }
}
