/*
 * An abstract base that only forwards its constructor arguments to SystemUiHelper and leaves
 * apply() abstract.
 */
package allen.town.focus.reader.ui.activity.util;

import android.app.Activity;
import android.view.View;

public abstract class SystemUiBaseHelper extends SystemUiHelper {

  private boolean enabled = true;

  protected SystemUiBaseHelper(Activity activity, View rootView, int flags) {
    super(activity, rootView, flags);
  }
}
