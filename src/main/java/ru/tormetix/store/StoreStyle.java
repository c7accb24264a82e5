/*
 * Holds the store's colour palette and builds rounded backgrounds and buttons from it, converting
 * dp to pixels through display density. shape and surface make single rounded drawables. button
 * combines several surface drawables into a per-state background wrapped in a ripple, choosing
 * colours by the primary flag and by whether the label marks a delete action.
 */
package ru.tormetix.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

final class StoreStyle {
    static final int GREEN = 0xFF54E68E;
    static final int BG = 0xFF0B1014;
    static final int CARD = 0xFF151D24;
    static final int ACCENT = 0xFF327FFF;
    static final int DEEP = 0xFF10171D;
    static final int WHITE = 0xFFF3F6FA;
    static final int MUTED = 0xFFA9B8C8;
    static final int RED = 0xFFFF7585;
    static final int EDGE = 0xFF34414D;

    static int dp(Context context, float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 11 dp at density 1.5
        // gives 16.5 + 0.5 = 17.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    static GradientDrawable shape(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // A stroke of 0 means no border, so a fully transparent colour cannot be passed as a
        // stroke.
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static GradientDrawable surface(Context context, int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
        drawable.setCornerRadius(dp(context, radius));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(context, 48));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        button.setStateListAnimator(null);
        // Disabled buttons get grey text. The empty state set matches every other state and gives
        // white.
        button.setTextColor(new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
            new int[] {0xFF718491, WHITE}));
        // A label beginning with the delete word switches the button to the red palette regardless
        // of primary.
        boolean destructive = label.startsWith("Удалить");
        int accent = destructive ? 0xFFE55258 : ACCENT;
        int fill = destructive ? 0xFF922730 : (primary ? 0xFF09377B : 0xFF202931);
        int edge = destructive ? 0xFF651B23 : (primary ? 0xFF061A42 : 0xFF172028);
        // The state list uses the first state that matches in insertion order. Disabled therefore
        // wins over pressed, and the empty set must stay last as the fallback, because reordering
        // changes which look shows.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, surface(
            context, 0xFF1A232C, DEEP, EDGE, 11));
        states.addState(new int[] {android.R.attr.state_pressed}, surface(
            context, primary ? 0xFF0C4698 : CARD, edge, accent, 11));
        states.addState(new int[] {android.R.attr.state_hovered},
            surface(context, fill, edge, accent, 11));
        states.addState(new int[] {android.R.attr.state_focused},
            surface(context, fill, edge, accent, 11));
        states.addState(new int[] {}, surface(context, fill, edge,
            primary || destructive ? accent : EDGE, 11));
        // The ripple colour has alpha 0x33, red for destructive buttons and blue otherwise, drawn
        // over the state list.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(destructive
            ? 0x33E55258 : 0x33428CFF), states, null));
        return button;
    }
}
