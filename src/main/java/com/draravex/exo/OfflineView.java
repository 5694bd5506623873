/*
 * Shows a full-screen "no internet" state: a centred column with an animated picture, a title and
 * a message line. Tapping anywhere on the view runs the Runnable stored by setOnRetry. While the
 * view is attached, a repeating animator sweeps Art.phase from 0 to 1 every 1.7 seconds and
 * redraws the picture on each frame. Detaching cancels the animator, and the next attach starts a
 * new one.
 */
package com.draravex.exo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen "No internet connection" state. Presents an animated
 * illustration, a clear title and a hint to check the connection; tapping
 * (or OK on the remote) retries via the callback supplied with
 * setOnRetry(Runnable).
 */
public class OfflineView extends FrameLayout {
    private final Art art;
    private final TextView msg;
    /**
     * May be null, in which case taps do nothing.
     */
    private Runnable onRetry;
    /**
     * Non-null only between attach and detach.
     */
    private ValueAnimator anim;

    public OfflineView(Context ctx) {
        super(ctx);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(Ui.dp(ctx, 24), 0, Ui.dp(ctx, 24), 0);
        // Full width and wrap-content height (-2), centred vertically in this frame.
        addView(col, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        art = new Art(ctx);
        col.addView(art, new LinearLayout.LayoutParams(Ui.dp(ctx, 168), Ui.dp(ctx, 138), 1f));

        TextView title = new TextView(ctx);
        title.setText("No internet connection");
        title.setTextColor(0xFFF1F3F6);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2, 1f);
        tp.topMargin = Ui.dp(ctx, 10);
        col.addView(title, tp);

        msg = new TextView(ctx);
        msg.setText("Please check your internet connection and try again.");
        msg.setTextColor(0xFF9AA0AA);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(Ui.dp(ctx, 2), 1f);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2, 1f);
        mp.topMargin = Ui.dp(ctx, 8);
        col.addView(msg, mp);

        // Makes the whole view, including empty space around the column, take the tap.
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            // onRetry is read at tap time, so setOnRetry can be called before or after the view is
            // shown.
            public void onClick(View v) { if (onRetry != null) onRetry.run(); }
        });
    }

    /** Sets the status line; null or empty keeps the current text. */
    public void setMessage(String text) {
        if (text != null && text.length() > 0) msg.setText(text);
    }

    public void setOnRetry(Runnable r) { onRetry = r; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh animator on each attach restarts the animation from phase 0.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1700);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                // Updates arrive on the animator's thread, and onDraw reads phase on the next
                // pass.
                art.phase = (float) a.getAnimatedValue();
                art.invalidate();
            }
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (anim != null) { anim.cancel(); anim = null; }
    }

    /** "No signal": a bobbing dot with three signal arcs above it lighting up
        in turn, crossed by a red slash. */
    private static class Art extends View {
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint slash = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Screen density, cached once for the local dp helper.
         */
        private final float d;
        /**
         * Animation position in the range 0 to 1, set only by the parent's animator.
         */
        float phase = 0f;

        Art(Context c) {
            super(c);
            d = c.getResources().getDisplayMetrics().density;
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
            dot.setStyle(Paint.Style.FILL);
            slash.setStyle(Paint.Style.STROKE);
            slash.setStrokeCap(Paint.Cap.ROUND);
        }
        private float dp(float v) { return v * d; }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // Sine bob of up to 5dp over one full cycle per loop, e.g. at phase 0.25 sin is 1, so
            // the dot sits 5dp lower on screen.
            float bob = (float) Math.sin(phase * 2 * Math.PI) * dp(5f);
            // Dot centred horizontally at 70% of the height, which leaves room above it for the
            // arcs.
            float cx = w * 0.5f, cy = h * 0.70f + bob;

            dot.setColor(0xFFE6EAF0);
            cv.drawCircle(cx, cy, dp(7.5f), dot);

            arc.setStrokeWidth(dp(7.5f));
            float[] radius = {dp(24), dp(43), dp(62)};
            // wave runs from 0 to 3 across one loop, e.g. phase 0.5 gives wave 1.5, which sits
            // exactly on the middle arc (pos 1.5), making it fully lit while its neighbours, 1
            // away, get t of 0.
            float wave = (phase * 3f) % 3f;
            for (int i = 0; i < radius.length; i++) {
                float pos = i + 0.5f;
                float dist = Math.abs(wave - pos);
                float t = Math.max(0f, 1f - dist);
                // Alpha ranges from 46 (dim) to 255 (fully lit) as t goes from 0 to 1.
                int a = (int) (46 + t * 209);
                // Puts the alpha in the top byte over a fixed grey-blue RGB.
                arc.setColor((a << 24) | 0xA6ADBA);
                float r = radius[i];
                // Starts at 215° and sweeps 110°, so each arc is centred at 270°, straight above
                // the dot in canvas angles.
                cv.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 215f, 110f, false, arc);
            }

            slash.setColor(Ui.RED);
            slash.setStrokeWidth(dp(8f));
            float s = dp(50);
            // Diagonal from upper-left to lower-right through the dot, 100dp across, each end
            // pulled in 6dp vertically so the line is slightly flatter than 45°.
            cv.drawLine(cx - s, cy - s + dp(6), cx + s, cy + s - dp(6), slash);
        }
    }
}
