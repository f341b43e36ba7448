/*
 * Implements ViewBinding around a DrawerLayout root; getRoot hands back that field, and no child
 * views are exposed.
 */
package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private DrawerLayout rootView;

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }
}
