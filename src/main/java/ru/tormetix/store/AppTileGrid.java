/*
 * Lays out catalog entries as a grid of tiles, each with an icon, name, version, size and one
 * action button. render derives the column count from the width and fills rows. Slots in the last
 * row without an entry get blank views. tile resolves the icon and reads the host's installed
 * version code once. That code drives the button's label, style, enabled state and click
 * behaviour.
 */
package ru.tormetix.store;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

final class AppTileGrid {
  final MainActivity host;final LinearLayout target;
  final List<StoreCatalog.Entry> entries; final int width;
  AppTileGrid(MainActivity host,LinearLayout target,List<StoreCatalog.Entry> entries,int width){
    this.host=host;this.target=target;this.entries=entries;this.width=width;
  }
  void render(){
    // Columns are (width+14)/286, clamped to 1..4. For example, a width of 1000 gives 1014/286 = 3
    // columns, and anything below 272 gives 1.
    int columns=Math.max(1,Math.min(4,(width+14)/286));
    for(int i=0;i<entries.size();i+=columns){
      LinearLayout row=new LinearLayout(host);
      LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(-1,host.dp(160));
      rowParams.bottomMargin=host.dp(12);target.addView(row,rowParams);
      for(int c=0;c<columns;c++){
        LinearLayout.LayoutParams cell=new LinearLayout.LayoutParams(0,-1,1);
        if(c>0)cell.leftMargin=host.dp(12);
        int index=i+c;
        // Blank views fill the unused cells, so the last row's tiles keep the same width as full
        // rows.
        row.addView(index<entries.size()?tile(entries.get(index)):new View(host),cell);
      }
    }
  }
  private View tile(StoreCatalog.Entry e){
    LinearLayout col=host.column();host.pad(col,16,12,16,12);
    col.setBackground(StoreStyle.surface(host,0xff172027,0xff0e151b,StoreStyle.EDGE,15));
    LinearLayout top=new LinearLayout(host);top.setGravity(Gravity.CENTER_VERTICAL);
    col.addView(top,new LinearLayout.LayoutParams(-1,host.dp(58)));
    ImageView icon=new ImageView(host);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setContentDescription(e.name);
    Drawable drawable=null;
    try{drawable=host.getPackageManager().getApplicationIcon(e.packageName);}catch(Exception ignored){}
    if(drawable==null){
      // The bundled fallback is named "app_" plus the package name with dots turned to
      // underscores, in lowercase. For example, com.example.App becomes app_com_example_app.
      // getIdentifier returns 0 when no such drawable exists.
      int id=host.getResources().getIdentifier("app_"+
        e.packageName.replace('.', '_').toLowerCase(Locale.ROOT),"drawable",
        host.getPackageName());
      if(id!=0)drawable=host.getDrawable(id);
    }
    icon.setImageDrawable(drawable==null?host.getPackageManager().getDefaultActivityIcon():drawable);
    top.addView(icon,new LinearLayout.LayoutParams(host.dp(54),host.dp(54)));
    LinearLayout info=host.column();host.pad(info,14,0,0,0);
    top.addView(info,new LinearLayout.LayoutParams(0,-2,1));
    TextView title=host.label(e.name,18,StoreStyle.WHITE,true);
    title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);
    info.addView(title,new LinearLayout.LayoutParams(-1,host.dp(48)));
    TextView meta=host.label(e.version+" · "+TransferState.bytes(e.size),
      14,StoreStyle.MUTED,false);
    meta.setSingleLine(true);meta.setEllipsize(TextUtils.TruncateAt.END);
    info.addView(meta);
    // Replaces the 58dp height given when the row was added, so the row is tall enough for the
    // two-line title plus the meta line.
    top.setLayoutParams(new LinearLayout.LayoutParams(-1,host.dp(82)));
    top.setOnClickListener(v->host.appDetails(e));
    top.setContentDescription("Описание "+e.name);
    long code=host.appCode(e.packageName);
    // When appCode returns 0 for this package, the tile shows "Через TORMETIX" with a disabled button
    // instead of an install action.
    boolean blockedAssistant=e.packageName.equals("ru.borz.assistant")&&code==0;
    String action=blockedAssistant?"Через TORMETIX":
      host.actionText(e,code,"Открыть");
    // The button uses the primary style only when the installed code is below the catalog
    // versionCode and the assistant case does not apply.
    Button b=StoreStyle.button(host,action,code<e.versionCode&&!blockedAssistant);
    b.setEnabled(!blockedAssistant&&host.appActionEnabled(e,code));
    col.addView(b,new LinearLayout.LayoutParams(-1,host.dp(50)));
    b.setOnClickListener(v->{
      // code is read when the tile is built, so the install-or-open choice stays fixed until the
      // grid is rendered again. Cancelable entries always go to appInstall.
      if(host.canCancel(e)||code<e.versionCode)host.appInstall(e);else host.appOpen(e);
    });
    return col;
  }
}
