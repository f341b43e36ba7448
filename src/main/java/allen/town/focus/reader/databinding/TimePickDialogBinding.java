package allen.town.focus.reader.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the time pick dialog
 */
public final class TimePickDialogBinding implements ViewBinding {
    @NonNull
    private LinearLayout root;

    /**
     * Covariant override, so callers get the LinearLayout without casting.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

}
