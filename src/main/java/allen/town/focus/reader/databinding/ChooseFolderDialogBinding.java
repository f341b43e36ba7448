package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

/**
 * Implements ViewBinding with a NestedScrollView root, which getRoot returns as is; no child views
 * are bound here.
 */
public final class ChooseFolderDialogBinding implements ViewBinding {
  @NonNull
  private NestedScrollView rootView;

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }
}
