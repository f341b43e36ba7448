package allen.town.focus.reader.databinding;

import allen.town.focus.reader.livecolor.view.LiveCheckBox;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for a view that shows as {@link LiveCheckBox}
 */
public final class PreferenceCheckboxBinding implements ViewBinding {
    @NonNull
    private LiveCheckBox root;

    /**
     * Narrows the ViewBinding return type so callers get a LiveCheckBox without a cast.
     */
    @Override
    @NonNull
    public LiveCheckBox getRoot() {
        return root;
    }

}
