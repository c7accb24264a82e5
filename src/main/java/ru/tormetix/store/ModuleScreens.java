/*
 * Builds the settings screens for helper modules inside the host activity. It reads and writes
 * each module's preferences through content-provider calls, and drives the projection switch
 * through a system broadcast. render is the entry point: it clears the container, loads all values
 * with a "read" call into prefs, then draws rows with small builders (toggle, choice, edit,
 * slider, app pickers) that persist through save. A successful save re-renders the whole screen,
 * so rows are rebuilt from a fresh read rather than from widget state. render stores module and
 * body, and every builder and save depends on them.
 */
package ru.tormetix.store;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

final class ModuleScreens {
    private final MainActivity host;
    /**
     * Starts empty so every getter falls back to its default; it is replaced only when a read
     * succeeds.
     */
    private Bundle prefs = new Bundle();
    private String module;
    private LinearLayout body;
    // Selected assistant settings page.
    private int voicePage;

    ModuleScreens(MainActivity host) { this.host = host; }

    /**
     * Maps "assistant" to its own provider and every other module name to the split provider;
     * module must already be set by render, since equals on null would throw.
     */
    private String authority() {
        return "content://" + (module.equals("assistant") ? "ru.borz.assistant.settings" : "ru.borz.split.settings");
    }

    /**
     * Succeeds only when the provider returns a bundle with ok set to true. A missing bundle or
     * ok=false is turned into an exception so that one catch reports every failure, including an
     * unreachable provider, through moduleStatus. Callers then test for null instead of handling
     * exceptions.
     */
    private Bundle call(String method, String name, Bundle extras) {
        try {
            Bundle result = host.getContentResolver().call(Uri.parse(authority()), method, name, extras);
            if (result == null || !result.getBoolean("ok")) {
                throw new IllegalStateException(result == null ? "Модуль недоступен" : result.getString("error", "Ошибка модуля"));
            }
            return result;
        } catch (Exception e) {
            host.moduleStatus("Нет связи с модулем: " + e.getMessage());
            return null;
        }
    }

    /**
     * Picks the bundle type from the runtime class: Boolean and Integer keep their types and
     * anything else is sent as its string. It returns false without re-rendering, so the calling
     * widget can revert or keep its dialog open.
     */
    private boolean save(String key, Object value) {
        Bundle extras = new Bundle();
        if (value instanceof Boolean) extras.putBoolean("value", (boolean) value);
        else if (value instanceof Integer) extras.putInt("value", (int) value);
        else extras.putString("value", value.toString());
        if (call("write", key, extras) == null) return false;
        host.moduleStatus("Настройка сохранена");
        // Rebuilds all rows from a fresh read, discarding the widget that triggered the save, so
        // callers must not touch their controls after a true result.
        render(module, body);
        return true;
    }

    void render(String module, LinearLayout body) {
        this.module = module; this.body = body; body.removeAllViews();
        // The casting screen reads a system setting directly and needs no provider read.
        if ("casting".equals(module)) { projection(); return; }
        Bundle values = call("read", null, null);
        if (values == null) {
            note("Не удалось получить настройки. Требуется совместимая версия модуля.");
            // Retry re-runs render with the stored fields, which hold the values just assigned
            // above.
            action("Повторить", () -> render(this.module, this.body)); return;
        }
        prefs = values;
        // Any module other than "split" gets the assistant pages.
        if (module.equals("split")) split(); else assistant();
    }

    /**
     * Adds the card to body before returning it, so callers append their controls to the right of
     * the title column.
     */
    private LinearLayout row(String title, String detail) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL);
        host.pad(row, 18, 12, 18, 12); row.setBackground(host.shape(StoreStyle.CARD, StoreStyle.EDGE, 12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2); params.bottomMargin=host.dp(10);
        body.addView(row, params);
        LinearLayout left = host.column(); row.addView(left, new LinearLayout.LayoutParams(0,-2,1));
        left.addView(host.label(title,19,StoreStyle.WHITE,false));
        if (detail!=null && !detail.isEmpty()) left.addView(host.label(detail,14,StoreStyle.MUTED,false));
        return row;
    }

    private void note(String text) { TextView v=host.label(text,15,StoreStyle.MUTED,false); host.pad(v,0,8,0,14); body.addView(v); }

    private void action(String title, Runnable action) {
        LinearLayout row=row(title,null); Button button=host.button("Открыть");
        row.addView(button, new LinearLayout.LayoutParams(host.dp(125), host.dp(46)));
        button.setOnClickListener(v -> action.run()); row.setOnClickListener(v -> action.run());
    }

    private void toggle(String title,String key,boolean def) {
        LinearLayout row=row(title,null); Switch control=new Switch(host); control.setChecked(prefs.getBoolean(key,def));
        control.setContentDescription(title); row.addView(control);
        // On a failed save the listener is removed before reverting, so setChecked does not
        // trigger a second save; the switch then stays without a listener until the next render
        // rebuilds it.
        control.setOnCheckedChangeListener((v,on)->{ if(!save(key,on)){control.setOnCheckedChangeListener(null);control.setChecked(!on);}});
        // Tapping the row flips the switch, which goes through the same save listener.
        row.setOnClickListener(v->control.setChecked(!control.isChecked()));
    }

    private void choice(String title,String key,String def,String[] values,String[] labels) {
        // Shows the label whose value matches the stored one, or the raw value when none matches.
        // For example, "neural:baya" shows "Бая".
        String current=prefs.getString(key,def); String detail=current; for(int i=0;i<values.length;i++) if(values[i].equals(current)) detail=labels[i];
        // The index is recomputed at click time from prefs. An unknown value gives -1, so no item
        // is preselected.
        row(title,detail).setOnClickListener(v -> { int checked=Arrays.asList(values).indexOf(prefs.getString(key,def));
            // The dialog closes only after a successful save; on failure it stays open for another
            // choice.
            new AlertDialog.Builder(host).setTitle(title).setSingleChoiceItems(labels, checked, (d,w)->{ if(save(key,values[w])) d.dismiss(); })
                .setNegativeButton("Отмена",null).show(); });
    }

    private void edit(String title,String key,String def) {
        row(title,prefs.getString(key,def)).setOnClickListener(v -> { EditText input=new EditText(host); input.setText(prefs.getString(key,def));
            input.setSingleLine(true); AlertDialog dialog=new AlertDialog.Builder(host).setTitle(title).setView(input)
                    .setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).create();
            // The positive button's handler is replaced after show, because getButton only works
            // once shown. Replacing the handler drops the automatic dismiss, so a failed save
            // keeps the text in the dialog.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(w -> {
                if(save(key,input.getText().toString())) dialog.dismiss(); })); dialog.show(); });
    }

    /**
     * The label follows the thumb live, but the value is written only when a touch ends, so one
     * drag causes one save and one re-render.
     */
    private void slider(String title,String key,int min,int max,int def,String suffix) {
        LinearLayout row=row(title,null); LinearLayout box=host.column(); row.addView(box,new LinearLayout.LayoutParams(host.dp(280),-2));
        TextView value=host.label(prefs.getInt(key,def)+suffix,15,StoreStyle.ACCENT,false); box.addView(value); SeekBar bar=new SeekBar(host);
        bar.setMin(min); bar.setMax(max); bar.setProgress(prefs.getInt(key,def)); bar.setContentDescription(title); box.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean f){value.setText(p+suffix);}
            // Progress set from code, as in setProgress above, never reaches this callback, so
            // building the row saves nothing.
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){save(key,s.getProgress());}});
    }

    private void assistant() {
        String[] pages={"Вызов","Голос","Ответы","Оформление","Приложения"}; LinearLayout tabs=new LinearLayout(host); body.addView(tabs);
        // Only the tab matching voicePage gets the accent background.
        for(int i=0;i<pages.length;i++){Button b=host.button(pages[i]);b.setTextColor(StoreStyle.WHITE);b.setBackground(host.shape(voicePage==i?StoreStyle.ACCENT:StoreStyle.CARD,StoreStyle.EDGE,10));
            // id copies i because the lambda needs an effectively final value. Switching tabs
            // re-renders, which also re-reads prefs.
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,host.dp(48),1);p.rightMargin=host.dp(7);p.bottomMargin=host.dp(16);tabs.addView(b,p);int id=i;b.setOnClickListener(v->{voicePage=id;render(module,body);});}
        switch (voicePage) {
            case 0:
                toggle("Вызов голосом","wake_enabled",true); edit("Фраза вызова","wake_phrase","Алиса");
                toggle("Несколько действий подряд","multi",true);
                toggle("Продолжение диалога","follow_up",false); slider("Ожидание следующей команды","wait_seconds",1,20,15," с");
                note("Кнопка на руле продолжает вызывать ассистента при выключенном голосовом вызове.");
                break;
            case 1:
                toggle("Голосовые ответы","spoken",true); choice("Голос","voice","neural:kseniya",new String[]{"neural:kseniya","neural:baya","neural:xenia"},new String[]{"Ксения","Бая","Xenia"});
                slider("Громкость","reply_volume",0,100,75,"%"); slider("Темп речи","voice_rate_percent",80,120,100,"%");
                toggle("Звук включения микрофона","sound_listen_on",true); toggle("Звук выключения микрофона","sound_listen_off",true);
                toggle("Звук успешной команды","sound_success",true); toggle("Звук ошибки","sound_error",true);
                break;
            case 2:
                toggle("Приветствие при вызове","greeting_enabled",true); edit("Текст приветствия","greeting_text","Слушаю вас");
                toggle("Ответ после команды","command_reply_enabled",true); toggle("Озвучивать выполненную команду","announce_action",false);
                edit("Текст подтверждения","command_reply_text","Хорошо");
                break;
            case 3:
                toggle("Постоянная анимация","always_animation",true);
                String[] animations={"Космос","Волна","Пульс","Орбита","Матрица","Сияние","Гало","Спектр","Верхняя волна"};
                choice("Анимация","animation","Сияние",animations,animations);
                note("Изменения общие с разделом «Голос» штатных настроек.");
                break;
            case 4:
                // false stores the plain package name rather than a component string.
                pickApp("Навигация по умолчанию","nav_package",false); pickApp("Музыка по умолчанию","music_package",false);
                // Expects three parallel lists. If any is missing, no alias rows appear; otherwise
                // rows stop at the shortest list. Each alias is keyed as app_alias_ plus the
                // package.
                Bundle apps=call("apps",null,null); ArrayList<String> names=apps==null?null:apps.getStringArrayList("names"); ArrayList<String> packages=apps==null?null:apps.getStringArrayList("packages"); ArrayList<String> aliases=apps==null?null:apps.getStringArrayList("aliases");
                if(names!=null&&packages!=null&&aliases!=null) for(int i=0;i<Math.min(names.size(),Math.min(packages.size(),aliases.size()));i++) edit("Голосовое имя: "+names.get(i),"app_alias_"+packages.get(i),aliases.get(i));
                break;
        }
    }

    private void split() {
        // The two cards share the width equally; only the right one gets a gap on its left.
        LinearLayout row=new LinearLayout(host); body.addView(row,new LinearLayout.LayoutParams(-1,-2)); splitCard(row,"Левая часть","left",false); splitCard(row,"Правая часть","right",true);
        // Start is enabled only when both sides hold a non-empty stored value.
        Button start=StoreStyle.button(host,"Запустить сплит",true); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,host.dp(64)); sp.topMargin=host.dp(14); sp.bottomMargin=host.dp(14); body.addView(start,sp); start.setEnabled(!prefs.getString("left","").isEmpty()&&!prefs.getString("right","").isEmpty());
        LinearLayout quick=row("Быстрый запуск","Удерживайте кнопку с четырьмя квадратиками на боковой панели ГУ."); Button stop=host.button("Закрыть сплит"); quick.addView(stop,new LinearLayout.LayoutParams(host.dp(190),host.dp(48)));
        // Status text appears only when the provider acknowledged the command.
        start.setOnClickListener(v-> { if(call("start",null,null)!=null) host.moduleStatus("Запуск выбранной пары…"); });
        stop.setOnClickListener(v-> { if(call("stop",null,null)!=null) host.moduleStatus("Команда закрытия отправлена"); });
    }
    private void splitCard(LinearLayout row,String title,String key,boolean right) { LinearLayout card=host.column(); host.pad(card,20,16,20,16); card.setBackground(host.shape(StoreStyle.CARD,StoreStyle.EDGE,15));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(right)p.leftMargin=host.dp(14); row.addView(card,p); card.addView(host.label(title,15,StoreStyle.MUTED,true));
        // The stored value may be empty, in which case appName returns the placeholder text.
        String packed=prefs.getString(key,""); TextView app=host.label(appName(packed),23,StoreStyle.WHITE,true); host.pad(app,0,8,0,10); app.setSingleLine(); app.setEllipsize(TextUtils.TruncateAt.END); card.addView(app);
        // true makes the picker store a flattened component rather than a package name.
        Button choose=host.button(packed.isEmpty()?"Выбрать приложение":"Изменить приложение"); card.addView(choose,new LinearLayout.LayoutParams(-1,host.dp(48))); choose.setOnClickListener(v->showAppPicker(title,key,true)); }
    /**
     * unflattenFromString returns null for a bare package, so the string itself is used as the
     * package. For example, "com.example/.Main" resolves to com.example. An empty or uninstalled
     * package throws and yields the placeholder text.
     */
    private String appName(String packed){ try{ComponentName name=ComponentName.unflattenFromString(packed); String pkg=name!=null?name.getPackageName():packed; return host.getPackageManager().getApplicationLabel(host.getPackageManager().getApplicationInfo(pkg,0)).toString(); }catch(Exception e){return "Выбрать приложение";}}
    private void pickApp(String title,String key,boolean component){ row(title,appName(prefs.getString(key,""))).setOnClickListener(v->showAppPicker(title,key,component)); }
    /**
     * Entries are sorted by label, ignoring case. Because the TreeMap is keyed by label, two apps
     * whose labels differ only in case keep only the later one.
     */
    private void showAppPicker(String title,String key,boolean component){ PackageManager pm=host.getPackageManager(); Intent main=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); TreeMap<String,String> apps=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Skips disabled or unexported activities, this app, the excluded package prefix, and
        // system apps other than the three listed. It also skips packages without a launch intent
        // with a component. The stored value is either the short component string or the package
        // name.
        for(ResolveInfo info:pm.queryIntentActivities(main,0)){ ActivityInfo ai=info.activityInfo; if(ai==null||!ai.enabled||!ai.exported||ai.packageName.equals(host.getPackageName())||ai.packageName.startsWith("ru.borz.")||((ai.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0&&!Arrays.asList("com.desaysv.dsvbluetoothphone","com.desaysv.dsvmusicmanager","com.alphainventor.filemanager").contains(ai.packageName)))continue; Intent launch=pm.getLaunchIntentForPackage(ai.packageName); if(launch==null||launch.getComponent()==null)continue; apps.put(info.loadLabel(pm).toString(),component?launch.getComponent().flattenToShortString():ai.packageName);} String[] names=apps.keySet().toArray(new String[0]), values=apps.values().toArray(new String[0]);
        // Tapping an item saves immediately; a failed save just leaves the screen unchanged.
        new AlertDialog.Builder(host).setTitle(title).setItems(names,(d,w)->save(key,values[w])).setNegativeButton("Отмена",null).show(); }

    private void projection() {
        // A null result means the setting does not exist, which disables the switch and adds the
        // compatibility note.
        String current = Settings.Global.getString(host.getContentResolver(), "camry_projection_gestures_enabled");
        LinearLayout row = row("Вывод на приборку", "Свайп тремя пальцами в сторону приборки и обратно");
        Switch control = new Switch(host);
        // Only the exact string "1" counts as on.
        control.setChecked("1".equals(current));
        control.setEnabled(current != null);
        control.setText("1".equals(current) ? "Вкл." : "Выкл.");
        control.setTextColor(StoreStyle.WHITE);
        control.setSwitchPadding(host.dp(12));
        control.setContentDescription("Вывод на приборку тремя пальцами");
        row.addView(control, new LinearLayout.LayoutParams(host.dp(156), host.dp(52)));
        // The enabled check keeps row taps from toggling while a change is pending.
        if (current != null) row.setOnClickListener(v -> { if (control.isEnabled()) control.toggle(); });
        if (current == null) note("Для переключателя требуется совместимое обновление интерфейса ГУ.");
        control.setOnCheckedChangeListener((v, checked) -> {
            // Disabled until the delayed check re-renders, so a second toggle cannot be sent
            // before the first is confirmed.
            control.setEnabled(false);
            // The broadcast is limited to the system UI package, which performs the actual change.
            host.sendBroadcast(new Intent("local.camry80.projection.CONTROL")
                .setPackage("com.android.systemui")
                .putExtra("gestures_enabled", checked));
            // SystemUI applies the change; re-read the setting afterwards to confirm it.
            control.postDelayed(() -> {
                // If the user left the screen within 600 ms, the view is detached and nothing is
                // rebuilt.
                if (!control.isAttachedToWindow()) return;
                // The default of -1 for a missing setting never equals 0 or 1, so a vanished
                // setting reports as unconfirmed.
                boolean verified = Settings.Global.getInt(host.getContentResolver(),
                    "camry_projection_gestures_enabled", -1) == (checked ? 1 : 0);
                // Rebuilding reads the real setting again, so a change the system did not apply
                // visually reverts.
                render(module, body);
                host.moduleStatus(verified ? "Настройка сохранена" : "ГУ не подтвердила изменение");
            }, 600);
        });
        row("Как пользоваться", "Откройте Яндекс Навигатор или HUD Speed. Смахните тремя пальцами в сторону приборки. "
            + "Обратный свайп вернёт приложение на ГУ.");
        row("Совместимость", "Вывод работает на приборке со штатной прошивкой. Если приборка русифицирована, "
            + "лучше выключить эту функцию.");
    }
}
