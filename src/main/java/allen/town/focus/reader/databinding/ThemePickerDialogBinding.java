package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the theme picker dialog
 */
public final class ThemePickerDialogBinding implements ViewBinding {
    @NonNull
    private NestedScrollView root;

    /**
     * Covariant override, so callers can scroll the root without casting.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return root;
    }

}
