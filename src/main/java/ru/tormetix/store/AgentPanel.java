/*
 * Builds a card that either checks, stages and installs system updates or runs local recovery
 * actions, depending on the flag passed to render. Both modes talk to one content provider. render
 * lays the widgets into the target column and then calls refresh. refresh reads agent_status,
 * fills the status and details labels, and enables or disables buttons from the busy flag and the
 * file list. refresh reschedules itself every 1.5 seconds while the status label is attached, so a
 * detached panel stops polling. Button clicks go through run, which calls "agent_" plus the action
 * name on the same provider.
 */
package ru.tormetix.store;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentPanel {
  final MainActivity host;
  final LinearLayout target;
  boolean updates;
  TextView status, details; CheckBox camera; Button check, stage, apply;
  /**
   * Holds the run buttons of the recovery rows so that refresh and disable can toggle them
   * together.
   */
  private final List<Button> recoveryActions = new ArrayList<>();
  AgentPanel(MainActivity host, LinearLayout target) {
    this.host=host; this.target=target;
  }
  void render(){ render(true); }
  void render(boolean updates) {
    // The flag decides which state keys refresh reads. Clearing the list drops buttons left over
    // from an earlier render, since each render builds new rows.
    this.updates=updates; recoveryActions.clear();
    LinearLayout p=host.column();host.pad(p,22,20,22,20);p.setBackground(host.shape(StoreStyle.CARD,StoreStyle.EDGE,18));
    target.addView(p);
    p.addView(host.label(updates?"Системный комплект":"Восстановление TORMETIX",22,StoreStyle.WHITE,true));
    TextView subtitle=host.label(updates?"Проверка обновлений для этой ГУ":
      "Используются резервные файлы, сохранённые на ГУ.",15,StoreStyle.MUTED,false);
    host.pad(subtitle,0,8,0,14); p.addView(subtitle);
    status=host.label("Получаем состояние…",17,StoreStyle.ACCENT,true);p.addView(status);
    details=host.label("",15,StoreStyle.MUTED,false);host.pad(details,0,12,0,16);p.addView(details);
    if (updates) {
      camera=new CheckBox(host); camera.setText("Проверить также обновление перевода камеры");
      camera.setTextColor(StoreStyle.WHITE); camera.setTextSize(18); p.addView(camera);
      // LinearLayout defaults to horizontal, so the three buttons added by action split this row
      // equally.
      LinearLayout row=new LinearLayout(host); p.addView(row,new LinearLayout.LayoutParams(-1,host.dp(68)));
      check=action(row,"Проверить","check",false); stage=action(row,"Обновить комплект","bundle",true);
      apply=action(row,"Установить","apply",true);
    } else {
      recoveryRow(p,"Восстановить комплект",
        "Восстанавливает отсутствующие компоненты и ресурсы TORMETIX из локального резерва.",
        "restore");
      recoveryRow(p,"Отменить обновление",
        "Возвращает системные файлы из резерва последнего системного обновления.",
        "rollback");
      recoveryRow(p,"Вернуть версии приложений",
        "Возвращает сохранённые APK приложений, обновлённых через ZXAgent.", "rollback_apps");
    }
    refresh();
  }
  private void refresh() {
    try {
      // A null bundle is treated the same as an agent reporting installed=false.
      Bundle state=host.getContentResolver().call(Uri.parse("content://ru.tormetix.support.state"),"agent_status",null,null);
      if(state==null||!state.getBoolean("installed")){status.setText("Системная основа ZXAgent не установлена");disable();}
      else if (updates && state.getInt("update_api",1)<2) {
        status.setText("Обновите модуль ZXAgent в списке выше");
        details.setText("Старый модуль не поддерживает новый экран системных обновлений. "
          +"Результаты восстановления здесь не показываются.");
        disable();
      } else {
        String current=state.getString(updates?"update_status":"recovery_status","");
        status.setText(current.isEmpty()?(updates?"Проверьте наличие обновлений":"Выберите действие"):current);
        status.setTextColor(StoreStyle.WHITE); boolean busy=state.getBoolean("busy",false);
        if(updates){
          // Both lists arrive as JSON array strings. A missing key parses as an empty array.
          JSONArray files=new JSONArray(state.getString("update_files","[]")),blocked=new JSONArray(state.getString("update_blocked","[]"));
          StringBuilder text=new StringBuilder();
          for(int i=0;i<files.length();i++){JSONObject file=files.getJSONObject(i);
            // The label falls back from name to id, then to a generic word.
            text.append("• ").append(file.optString("name",file.optString("id","Компонент")))
             .append("  ·  ").append(TransferState.bytes(file.optLong("size"))).append("\n");}
          // When the agent is idle, has no files and reports one of the two up-to-date messages,
          // the status becomes a green check. For example, files=[] with blocked=[x] gives "no
          // available updates" instead of "current version installed".
          if(!busy&&files.length()==0&&(current.equals("Новых системных обновлений нет")||
             current.equals("Все компоненты уже актуальны"))){
            status.setText(blocked.length()==0?"✓ Установлена актуальная версия":"✓ Доступных обновлений нет");
            status.setTextColor(0xff77e5a1);
          } else if(!busy&&files.length()>0&&current.startsWith("Доступно компонентов:")){
            status.setText("Доступно обновлений: "+files.length());
          }
          if(blocked.length()>0)text.append("Для некоторых компонентов требуется проверка совместимости.\n");
          String progress=state.getString("update_progress","");
          if(!progress.isEmpty()) text.append("\n").append(progress);
          details.setText(text.toString().trim());
          details.setVisibility(text.length()==0?View.GONE:View.VISIBLE);
          stage.setVisibility(files.length()>0?View.VISIBLE:View.GONE); apply.setVisibility(files.length()>0?View.VISIBLE:View.GONE);
          // Install needs the agent idle, at least one file and update_staged true. Staging must
          // therefore succeed before apply becomes usable.
          check.setEnabled(!busy); stage.setEnabled(!busy&&files.length()>0); apply.setEnabled(!busy&&files.length()>0&&state.getBoolean("update_staged"));
          camera.setEnabled(!busy);
        } else {
          // reboot_required picks between the reboot instruction and the note that app settings
          // are kept.
          details.setText(state.getBoolean("reboot_required")?
            "Для завершения восстановления перезагрузите ГУ штатной кнопкой.":
            "Личные настройки приложений сохраняются.");
          for(Button action:recoveryActions)action.setEnabled(!busy);
        }
      }
    } catch(Exception e){status.setText("ZXAgent недоступен: "+e.getMessage());disable();}
    // Keep polling the agent state while the panel is on screen.
    status.postDelayed(()->{if(status.isAttachedToWindow())refresh();},1500);
  }
  /**
   * Row layout: the text column has weight 3 and the button added by action gets weight 1 in this
   * horizontal row, so the text takes about three quarters of the width. The button's content
   * description is the row title, which tells identical "Запустить" buttons apart.
   */
  private void recoveryRow(LinearLayout p, String title, String text, String action) {
    LinearLayout r=new LinearLayout(host); r.setGravity(Gravity.CENTER_VERTICAL);
    host.pad(r,16,7,16,10); r.setBackground(host.shape(0xff10181f,StoreStyle.EDGE,12));
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);
    lp.topMargin=host.dp(10); p.addView(r,lp);
    LinearLayout textColumn=host.column(); host.pad(textColumn,0,0,18,0);
    r.addView(textColumn,new LinearLayout.LayoutParams(0,-2,3));
    textColumn.addView(host.label(title,17,StoreStyle.WHITE,true));
    textColumn.addView(host.label(text,14,StoreStyle.MUTED,false));
    Button run=action(r,"Запустить",action,false); run.setContentDescription(title);
    recoveryActions.add(run);
  }
  /**
   * check, stage and apply are only created in update mode, so each one is null-checked here.
   */
  private void disable(){if(check!=null)check.setEnabled(false);if(stage!=null)stage.setEnabled(false);if(apply!=null)apply.setEnabled(false);for(Button b:recoveryActions)b.setEnabled(false);}
  private Button action(LinearLayout row,String label,String action,boolean primary){
    Button b=StoreStyle.button(host,label,primary);
    // In horizontal rows, buttons share the width by weight, with 12dp gaps after the first one.
    // In vertical parents they take the full width instead.
    boolean horizontal=row.getOrientation()==LinearLayout.HORIZONTAL;
    LinearLayout.LayoutParams lp=horizontal?new LinearLayout.LayoutParams(0,host.dp(54),1):
      new LinearLayout.LayoutParams(-1,host.dp(54));lp.topMargin=host.dp(12);if(horizontal&&row.getChildCount()>0)lp.leftMargin=host.dp(12);
    row.addView(b,lp);
    b.setOnClickListener(v->{
      // Every action except "check" opens a confirmation dialog first. Only the positive button
      // calls run, with stationary_confirmed set to true.
      if(action.equals("bundle")||action.equals("apply")||action.startsWith("rollback")||action.equals("restore")){
        new AlertDialog.Builder(host).setTitle(label).setMessage("Автомобиль стоит в P, питание стабильно? Обновляемые приложения могут закрыться. Для системных изменений сохранится резерв; может потребоваться перезагрузка ГУ.")
          .setNegativeButton("Отмена",null).setPositiveButton("Продолжить",(d,w)->run(action,true)).show();
      } else run(action,false);
    });
    return b;
  }
  /**
   * Passes stationary_confirmed and include_camera, which is false whenever no checkbox exists, to
   * the method "agent_"+action. For example, "rollback_apps" calls "agent_rollback_apps". The
   * reply sets the status: ok shows the started text, null shows no answer, and otherwise the
   * reply's error string or a default is shown. Exceptions show their message.
   */
  private void run(String action,boolean confirmed){try{Bundle arguments=new Bundle();arguments.putBoolean("stationary_confirmed",confirmed);arguments.putBoolean("include_camera",camera!=null&&camera.isChecked());Bundle reply=host.getContentResolver().call(Uri.parse("content://ru.tormetix.support.state"),"agent_"+action,null,arguments);status.setText(reply!=null&&reply.getBoolean("ok")?"Операция началась…":reply==null?"Нет ответа ZXAgent":reply.getString("error","Операция не началась"));}catch(Exception e){status.setText(e.getMessage());}}
}
