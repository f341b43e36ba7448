/*
 * An image button whose image is tinted with the accent color. setImageDrawable applies an SRC_IN
 * filter before passing the drawable to ImageButton. Each constructor also registers with
 * ColorNotifier so that a later accent change re-tints the drawable currently shown. The color
 * comes from ThemeUtils.getAccentColor for the view's context.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LivePreference;
import allen.town.focus.reader.util.ThemeUtils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class LiveImageButton extends ImageButton {

    public LiveImageButton(Context context) {
        super(context);
        registerAccentListener();
    }

    public LiveImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerAccentListener();
    }

    public LiveImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerAccentListener();
    }

    public LiveImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        registerAccentListener();
    }

    private void registerAccentListener() {
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                // There may be no image yet, so the listener skips filtering when getDrawable() is
                // null.
                if (getDrawable() != null)
                    getDrawable().setColorFilter(new PorterDuffColorFilter(ThemeUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_IN));
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // SRC_IN replaces the color of every visible pixel with the accent color and keeps the
        // drawable's transparency, so the icon becomes a single flat color. The filter is set on
        // the drawable object that was passed in.
        if (drawable != null)
            drawable.setColorFilter(new PorterDuffColorFilter(ThemeUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_IN));
        super.setImageDrawable(drawable);
    }
}
