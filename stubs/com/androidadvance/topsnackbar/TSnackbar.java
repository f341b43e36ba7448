// Stand-in for the topsnackbar library (not served): a snackbar shown at the top of a view's window for a while.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TSnackbar {
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final int duration;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setBackgroundColor(Color.DKGRAY);
        view.setPadding(pad, pad, pad, pad);
        TextView textView = new TextView(context);
        textView.setId(com.google.android.material.R.id.snackbar_text);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** A snackbar for the window of the given view; duration is LENGTH_SHORT or LENGTH_LONG. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        View root = view.getRootView();
        if (!(root instanceof ViewGroup)) {
            throw new IllegalArgumentException("No parent view to show the snackbar in");
        }
        return new TSnackbar((ViewGroup) root, text, duration);
    }

    /** The bar's layout; its message is the child with id snackbar_text (material's id). */
    public View getView() {
        return view;
    }

    /** Colour for an action's text; callers set no action, so no view shows it. */
    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        long millis = duration == LENGTH_SHORT ? 1500L : 2750L;
        view.postDelayed(() -> parent.removeView(view), millis);
    }
}
