package allen.town.focus.reader.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Implements ViewBinding whose root is a single TextView, returned by getRoot; nothing else is
 * bound.
 */
public final class BottomSheetTitleViewBinding implements ViewBinding {
  @NonNull
  private TextView rootView;

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }
}
