/*
 * A MaterialButton whose background color follows the accent color. Outside the layout editor,
 * each constructor registers with ColorNotifier under the accent key, and each notification calls
 * setBackgroundColor with LiveColorPicker.getAccentColor().
 */
package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.AccentChangeListener;
import allen.town.focus.reader.livecolor.ColorNotifier;
import allen.town.focus.reader.livecolor.LiveColorPicker;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

public class LiveMaterialButton extends MaterialButton {
    public LiveMaterialButton(@NonNull Context context) {
        super(context);
        // Registration is skipped in edit mode so the button can render in the layout editor
        // without the accent machinery.
        if (!isInEditMode()) {
            registerAccentListener();
        }
    }

    public LiveMaterialButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            registerAccentListener();
        }
    }

    public LiveMaterialButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            registerAccentListener();
        }
    }

    private void registerAccentListener() {
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), this, new AccentChangeListener() {
            @Override
            public void onChanged(String accentColor) {
                setBackgroundColor(LiveColorPicker.getAccentColor());
            }
        });
    }
}
