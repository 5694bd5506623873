package com.draravex.exo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen loading state: a spinner with a status line under it, centred on
 * the screen background, which hides (and takes the touches of) what is behind it.
 */
public class LoadingView extends FrameLayout {
    private final TextView status;

    public LoadingView(Context ctx) {
        super(ctx);
        setBackground(Ui.screenBg());
        setClickable(true);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        ProgressBar spinner = new ProgressBar(ctx);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.RED));
        col.addView(spinner, new LinearLayout.LayoutParams(Ui.dp(ctx, 52), Ui.dp(ctx, 52)));

        status = new TextView(ctx);
        status.setTextColor(Ui.DIM);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = Ui.dp(ctx, 14);
        col.addView(status, sp);
    }

    public void setStatus(String text) { status.setText(text); }
}
