/*
 * Exposes an androidx Toolbar field through getRoot, so code written against ViewBinding receives
 * the Toolbar type without needing any cast.
 */
package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the toolbar layout
 */
public final class ToolbarBinding implements ViewBinding {
    @NonNull
    private Toolbar root;

    @Override
    @NonNull
    public Toolbar getRoot() {
        return root;
    }

}
