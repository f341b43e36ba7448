// Stand-in for the cookiebar2 library (not served): a message bar shown at the top of an activity for a while.
package org.aviran.cookiebar2;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Shows the message as a plain text view at the top of the window and removes it after the
 * duration, with no slide animation and no swipe to dismiss as cookiebar2 has.
 */
public final class CookieBar {
    private CookieBar() {
    }

    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {
        private final Activity activity;
        private int backgroundColorRes;
        private int messageColorRes;
        private String message;
        private long duration = 2000L;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setBackgroundColor(int colorRes) {
            backgroundColorRes = colorRes;
            return this;
        }

        public Builder setMessageColor(int colorRes) {
            messageColorRes = colorRes;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /** Adds the bar to the activity's window and removes it after the duration. */
        public void show() {
            TextView bar = new TextView(activity);
            bar.setText(message);
            int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
            bar.setPadding(pad, pad, pad, pad);
            if (backgroundColorRes != 0) {
                bar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
            }
            if (messageColorRes != 0) {
                bar.setTextColor(ContextCompat.getColor(activity, messageColorRes));
            }
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            bar.postDelayed(() -> root.removeView(bar), duration);
        }
    }
}
