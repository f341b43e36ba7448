// Stand-in for the fancyshowcaseview library (not served): a full-window overlay with a title that highlights one view until tapped.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shades the window and cuts out a rounded rectangle the exact size of the focused view, with no
 * animations, the title always centred and dismissal by a tap anywhere; the fancyshowcaseview
 * library animates, places its title by the focus, and by default cuts a circle rather than a
 * rounded rectangle.
 */
public class FancyShowCaseView extends FrameLayout {
    private static final int DEFAULT_BACKGROUND = Color.argb(0xCC, 0, 0, 0);

    private final Activity activity;
    private final View focusView;
    private final int roundRectRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Runnable dismissListener;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        roundRectRadius = builder.roundRectRadius;
        paint.setColor(builder.backgroundColor);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> hide());

        TextView title = new TextView(builder.activity);
        title.setText(builder.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Adds the overlay to the activity's window. */
    public void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == null) {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Removes the overlay and tells the queue. */
    public void hide() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        Runnable listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.run();
        }
    }

    void setDismissListener(Runnable listener) {
        dismissListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusView != null && focusView.isShown() && focusView.getWidth() > 0) {
            int[] target = new int[2];
            int[] self = new int[2];
            focusView.getLocationInWindow(target);
            getLocationInWindow(self);
            float left = target[0] - self[0];
            float top = target[1] - self[1];
            path.addRoundRect(new RectF(left, top, left + focusView.getWidth(), top + focusView.getHeight()),
                    roundRectRadius, roundRectRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int backgroundColor = DEFAULT_BACKGROUND;
        private int roundRectRadius;
        private View focusView;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /** Corner radius, in pixels, of the highlight around the focused view. */
        public Builder roundRectRadius(int radius) {
            this.roundRectRadius = radius;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
