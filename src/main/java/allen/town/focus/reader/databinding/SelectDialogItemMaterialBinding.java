/*
 * Binding whose root is a TextView; getRoot returns that field directly, keeping the TextView type
 * for callers through ViewBinding.
 */
package allen.town.focus.reader.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SelectDialogItemMaterialBinding implements ViewBinding {
    @NonNull
    private TextView root;

    @Override
    @NonNull
    public TextView getRoot() {
        return this.root;
    }
}
