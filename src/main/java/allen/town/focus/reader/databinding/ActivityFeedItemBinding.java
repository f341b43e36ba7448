/*
 * Implements ViewBinding with a LinearLayout root only; getRoot returns that field, and no child
 * views are bound.
 */
package allen.town.focus.reader.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityFeedItemBinding implements ViewBinding {
  @NonNull
  private LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
