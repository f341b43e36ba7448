/*
 * View binding that exposes a LinearLayout as its root; getRoot simply returns the stored rootView
 * field unchanged.
 */
package allen.town.focus.reader.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class LayoutEditAllFilterBinding implements ViewBinding {
  @NonNull
  private LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

}
