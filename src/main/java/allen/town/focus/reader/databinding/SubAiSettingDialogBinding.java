package allen.town.focus.reader.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for the sub ai settings dialog
 */
public final class SubAiSettingDialogBinding implements ViewBinding {
    @NonNull
    private RelativeLayout root;

    /**
     * Covariant override, so callers get the RelativeLayout without casting.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return root;
    }

}
