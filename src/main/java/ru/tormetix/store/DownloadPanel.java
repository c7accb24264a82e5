/*
 * Shows the state of one install job as a single card: a title row, a progress bar with its
 * percentage, and a row of byte counts, speed, time left and a hint. Everything changes through
 * render, which stores the TransferState it is given in current. While the view is attached, tick
 * runs every second and calls render again on that stored state during the DOWNLOAD phase, so
 * speed and time left keep moving between outside updates. The host activity supplies the padding,
 * labels, dp conversion and shapes.
 */
package ru.tormetix.store;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class DownloadPanel extends LinearLayout {
    private final MainActivity host;
    private final TextView title;
    private final TextView name;
    private final TextView steps;
    private final TextView fileText;
    private final TextView speed;
    private final TextView time;
    private final TextView hint;
    private final TextView meta;
    private final TextView overallText;
    private final ProgressBar overall;
    private TransferState current;
    /**
     * Reposts itself every 1000 ms whatever the phase, so the loop lives as long as the view is
     * attached. Outside DOWNLOAD it only reposts and redraws nothing, because speed and ETA are
     * shown only in that phase.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (current != null && current.phase == TransferState.Phase.DOWNLOAD) render(current);
            postDelayed(this, 1000);
        }
    };

    DownloadPanel(MainActivity host) {
        super(host);
        this.host = host;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        host.pad(this, 16, 8, 16, 8);
        setBackground(StoreStyle.surface(host, 0xff182128, 0xff0d141a, StoreStyle.EDGE, 14));

        LinearLayout column = host.column();
        host.pad(column, 0, 0, 16, 0);
        // Width 0 with weight 1 lets the text column take all the horizontal space left in the
        // card.
        addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(header);
        title = host.label("Центр загрузок", 18, StoreStyle.WHITE, true);
        header.addView(title);
        name = host.label("", 16, StoreStyle.WHITE, true);
        host.pad(name, 12, 0, 0, 0);
        // The weighted name takes the space between the title and the steps label, which pushes
        // steps to the right edge of the header.
        header.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        steps = host.label("Загрузка  →  Проверка  →  Установка", 13, StoreStyle.MUTED, false);
        header.addView(steps);

        LinearLayout progressRow = new LinearLayout(host);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(progressRow,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(24)));
        overall = bar();
        // The bar gets the weighted width and a fixed 7 dp height, leaving room for the percentage
        // label after it.
        progressRow.addView(overall, new LayoutParams(0, host.dp(7), 1));
        overallText = host.label("0%", 16, StoreStyle.WHITE, true);
        host.pad(overallText, 12, 0, 0, 0);
        progressRow.addView(overallText);

        LinearLayout detailRow = new LinearLayout(host);
        detailRow.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(detailRow);
        fileText = host.label("Нет активных загрузок", 14, StoreStyle.MUTED, false);
        detailRow.addView(fileText);
        speed = host.label("", 14, StoreStyle.MUTED, false);
        host.pad(speed, 18, 0, 0, 0);
        detailRow.addView(speed);
        time = host.label("", 14, StoreStyle.MUTED, false);
        host.pad(time, 18, 0, 0, 0);
        detailRow.addView(time);
        hint = host.label("", 14, StoreStyle.MUTED, false);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        host.pad(hint, 20, 0, 0, 0);
        // Single line, end ellipsis and the leftover weighted width keep a long message from
        // wrapping or pushing speed and time out of the row.
        detailRow.addView(hint, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meta = host.label("", 14, StoreStyle.MUTED, false);

        // Dropping the font's extra top and bottom padding lets labels of different sizes line up
        // tightly in the centred rows.
        for (TextView view : new TextView[] {title, name, meta, overallText, fileText,
                speed, time, hint, steps}) view.setIncludeFontPadding(false);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing first means a second attach cannot start a second tick chain.
        removeCallbacks(tick);
        postDelayed(tick, 1000);
    }

    @Override protected void onDetachedFromWindow() {
        // Removing the pending post ends the loop, because tick only reposts from inside its own
        // run.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private LayoutParams gap(int top) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = host.dp(top);
        params.bottomMargin = host.dp(5);
        return params;
    }

    private ProgressBar bar() {
        // The max of 100 matches the percentage from TransferState.overall, so that value goes
        // straight into setProgress.
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
                host.shape(StoreStyle.EDGE, 0, 5),
                new ClipDrawable(host.shape(StoreStyle.ACCENT, 0, 5), Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        // ProgressBar finds its layers by these ids. It draws the background layer as the track
        // and sets the level of the progress layer, so the ClipDrawable shows the accent from the
        // left in proportion to progress. At 42, for example, 42% of the track is filled.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(drawable);
        return bar;
    }

    /**
     * Also the periodic refresh path: it keeps the state so tick can call it again with a later
     * clock reading.
     */
    void render(TransferState state) {
        current = state;
        // Speed and time left are both worked out for this one elapsedRealtime reading, which
        // ignores wall-clock changes, so the two values agree with each other.
        long now = SystemClock.elapsedRealtime();
        double value = state.speedAt(now);
        title.setText(state.name);
        name.setText(" · " + state.title());
        meta.setText(state.file.isEmpty() ? "Файлы не загружаются" : state.file + "\nВерсия " + state.version);
        overall.setProgress(state.overall());
        overallText.setText(state.overall() + "%");
        // With no known total size the byte counter falls back to the idle text instead of showing
        // an amount out of zero.
        fileText.setText(state.total > 0
                ? TransferState.bytes(state.received) + " из " + TransferState.bytes(state.total)
                : "Нет активных загрузок");
        // The cast to long drops the fractional bytes per second. Zero speed or any other phase
        // shows a dash.
        speed.setText(state.phase == TransferState.Phase.DOWNLOAD && value > 0
                ? TransferState.bytes((long) value) + "/с" : "—");
        time.setText(state.phase == TransferState.Phase.DOWNLOAD
                ? "Осталось " + TransferState.duration(state.etaAt(now)) : "");
        hint.setText(state.message);
        steps.setText(state.phase == TransferState.Phase.SUCCESS
                ? "Все этапы завершены" : "Загрузка  ·  Проверка  ·  Установка");
    }
}
