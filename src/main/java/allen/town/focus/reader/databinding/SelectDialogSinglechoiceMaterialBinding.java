/*
 * Wraps a CheckedTextView root and returns it from getRoot, exposing checked-state methods that a
 * plain View reference would hide.
 */
package allen.town.focus.reader.databinding;

import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SelectDialogSinglechoiceMaterialBinding implements ViewBinding {
    @NonNull
    private CheckedTextView root;

    @Override
    @NonNull
    public CheckedTextView getRoot() {
        return this.root;
    }
}
