package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ThemedActivity_ViewBinding implements Unbinder {
    private ThemedActivity target;

    @UiThread
    public ThemedActivity_ViewBinding(ThemedActivity target, View source) {
        this.target = target;

        // The toolbar is optional and stays null when the layout has no toolbar id, so users must
        // null-check it.
        target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        ThemedActivity target = this.target;
        // A second unbind() does nothing.
        if (target == null) {
            return;
        }
        this.target = null;
        target.toolbar = null;
    }
}
