/*
 * A text field whose tint follows the accent color, and which can forward text changes to a
 * listener that can be switched off. Outside the layout editor each constructor registers an
 * accent listener with ColorNotifier that calls setCursorDrawable. setTextChangedListener attaches
 * a TextWatcher that reports only afterTextChanged, and only while textWatcherEnabled is true.
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

public class LiveEditText extends AppCompatEditText {
    // Whether the text-changed listener is notified
    public boolean textWatcherEnabled = true;

    public LiveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode() skips registration when the view is rendered in the layout editor.
        if (!isInEditMode())
            registerAccentListener();
    }

    public LiveEditText(Context context) {
        super(context);
        if (!isInEditMode())
            registerAccentListener();
    }

    public LiveEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            registerAccentListener();
    }

    private void registerAccentListener() {
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                setCursorDrawable(LiveEditText.this);
            }
        });
    }

    /**
     * Applies the accent color through ViewCompat.setBackgroundTintList. The list has one entry
     * with an empty state set, which matches every state. A null field is logged and ignored.
     */
    public static void setCursorDrawable(EditText editText) {
        if (editText == null) {
            Logger.info("setCursorDrawable null");
            return;
        }
        ViewCompat.setBackgroundTintList(editText, new ColorStateList(new int[][]{new int[]{}},
                new int[]{LiveColorPicker.getAccentColor()}
        ));
    }

    /**
     * Adds a listener that is notified after the text changes, while enabled.
     */
    public void setTextChangedListener(final OnTextChangedListener textChangedListener) {
        // A null listener adds nothing. Each call adds another watcher, so calling it twice
        // reports each change twice.
        if (textChangedListener != null) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (textWatcherEnabled)
                        textChangedListener.onTextChanged(editable);
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
        }

    }

    public void setTextChangedListenerEnabled(boolean enabled) {
        // For example, turning this off around a setText call means that text change is not
        // reported.
        textWatcherEnabled = enabled;
    }

    public interface OnTextChangedListener {
        void onTextChanged(CharSequence text);
    }

}
