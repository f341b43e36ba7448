/*
 * Binding whose getRoot returns the RelativeLayout held in its root field, typed as RelativeLayout
 * to satisfy ViewBinding for callers.
 */
package allen.town.focus.reader.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class RemoteBackupListItemBinding implements ViewBinding {
    @NonNull
    private RelativeLayout root;

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return this.root;
    }
}
