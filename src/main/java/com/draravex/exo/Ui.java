package com.draravex.exo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

/**
 * Shared visual style. All size values passed in here are dp; drawables/views
 * convert to px via {@link #dp}.
 */
public final class Ui {

    public static final int RED = 0xFFE50914;   // red accent
    public static final int TEXT = 0xFFFFFFFF;  // primary text (pure white)
    public static final int DIM = 0xFFB9BCC6;   // secondary text + icon tint (cool grey)

    private Ui() {
    }

    /**
     * Rounds to the nearest pixel. For example, 3dp at density 2.75 is 8.25, which becomes 8px.
     */
    public static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /** Frosted "glass" panel: translucent fill + a 1dp edge (red-tinted when focused). */
    public static GradientDrawable glass(Context context, int radiusDp, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        // The alpha byte sets translucency: 0x4D is about 30% red when focused, and 0x1F is about
        // 12% white at rest.
        shape.setColor(focused ? 0x4DE50914 : 0x1FFFFFFF);
        shape.setCornerRadius(dp(context, radiusDp));
        // The edge is always at least the rounded 1dp, even on low-density screens.
        shape.setStroke(dp(context, 1), focused ? RED : 0x40FFFFFF);
        return shape;
    }

    /** Full-screen background behind everything: a subtle vertical gradient to black. */
    public static GradientDrawable screenBg() {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1A0B10, 0xFF0B0B12, 0xFF000000});
        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return shape;
    }

    /**
     * Frosted-glass state list for tiles: translucent fill with a thin light edge
     * at rest; a red-tinted fill with a 3dp red ring on focus / select / press.
     */
    public static StateListDrawable focusable(Context context, int radiusDp) {
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match. Any specific state must
        // therefore be added before the catch-all empty entry.
        selector.addState(new int[]{android.R.attr.state_focused}, focusGlass(context, radiusDp));
        selector.addState(new int[]{android.R.attr.state_pressed}, focusGlass(context, radiusDp));
        selector.addState(new int[]{android.R.attr.state_selected}, focusGlass(context, radiusDp));
        // The empty state set matches every view state. It must stay last, or focus, press and
        // select would never show.
        selector.addState(new int[]{}, glass(context, radiusDp, false));
        return selector;
    }

    /** Focused glass tile: focused glass fill with a thicker red ring. */
    private static GradientDrawable focusGlass(Context context, int radiusDp) {
        GradientDrawable shape = glass(context, radiusDp, true);
        // This replaces the 1dp edge set by glass() with a 3dp ring.
        shape.setStroke(dp(context, 3), RED);                    // red ring
        return shape;
    }

    /**
     * Rounded solid state list. Resting: rounded fill in the given color.
     * Focus / press: same fill plus a 3dp white ring.
     */
    public static StateListDrawable focusableSolid(Context context, int color, int radiusDp) {
        StateListDrawable selector = new StateListDrawable();
        // There is no selected entry here, so a view that is only selected shows the resting look.
        selector.addState(new int[]{android.R.attr.state_focused}, solid(context, color, radiusDp, true));
        selector.addState(new int[]{android.R.attr.state_pressed}, solid(context, color, radiusDp, true));
        selector.addState(new int[]{}, solid(context, color, radiusDp, false));
        return selector;
    }

    private static GradientDrawable solid(Context context, int color, int radiusDp, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        if (focused) shape.setStroke(dp(context, 3), TEXT);
        return shape;
    }

    /** Raise a view by the given elevation and clip it to its outline. */
    public static void elevate(View view, int elevationDp) {
        // Any failure is swallowed. If setElevation throws, clipping is skipped too.
        try {
            view.setElevation(dp(view.getContext(), elevationDp));
            view.setClipToOutline(true);
        } catch (Throwable ignored) {
        }
    }
}
