package allen.town.focus.reader.databinding;

import allen.town.focus.reader.livecolor.view.LiveSwitch;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding for a view that shows as {@link LiveSwitch}
 */
public final class PreferenceSwitchBinding implements ViewBinding {
    @NonNull
    private LiveSwitch root;

    /**
     * Narrows the ViewBinding return type so callers get a LiveSwitch without a cast.
     */
    @Override
    @NonNull
    public LiveSwitch getRoot() {
        return root;
    }

}
