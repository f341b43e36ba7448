/*
 * Implements ViewBinding with a PagerEnabledSlidingPaneLayout as root, which getRoot returns; no
 * child views of that layout are bound here.
 */
package allen.town.focus.reader.databinding;

import allen.town.focus.reader.ui.widget.PagerEnabledSlidingPaneLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityReadingBinding implements ViewBinding {
  @NonNull
  private PagerEnabledSlidingPaneLayout rootView;

  @Override
  @NonNull
  public PagerEnabledSlidingPaneLayout getRoot() {
    return rootView;
  }
}
