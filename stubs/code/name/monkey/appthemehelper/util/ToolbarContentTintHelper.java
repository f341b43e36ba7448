// Stand-in for the app-theme-helper library (not served): finds the Toolbar behind a support ActionBar.
package code.name.monkey.appthemehelper.util;

import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.DecorToolbar;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

public final class ToolbarContentTintHelper {
    private ToolbarContentTintHelper() {
    }

    /** The Toolbar the action bar draws into, or null when it has none (or no action bar is given). */
    public static Toolbar getSupportActionBarView(ActionBar actionBar) {
        if (actionBar == null) {
            return null;
        }
        for (Class<?> c = actionBar.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!DecorToolbar.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    DecorToolbar decor = (DecorToolbar) field.get(actionBar);
                    ViewGroup group = decor == null ? null : decor.getViewGroup();
                    if (group instanceof Toolbar) {
                        return (Toolbar) group;
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                    // try the next field
                }
            }
        }
        return null;
    }
}
