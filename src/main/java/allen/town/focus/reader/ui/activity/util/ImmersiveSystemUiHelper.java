/*
 * Reports system bar visibility for a view by installing a listener that passes shown or hidden
 * state to the inherited listener. The constructor turns the requested FLAG_FULLSCREEN and
 * FLAG_HIDE_NAVIGATION bits into View layout flags and a trigger mask. Nothing is reported until
 * apply() is called.
 */
package allen.town.focus.reader.ui.activity.util;

import android.app.Activity;
import android.view.View;

public class ImmersiveSystemUiHelper extends SystemUiBaseHelper {

  private int optLayoutFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
  public int optionsFlags = 0;
  public int triggerMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;
  public boolean visible = true;

  protected ImmersiveSystemUiHelper(Activity activity,
                                    View rootView, int flags) {
    super(activity, rootView, flags);
    if ((this.flags & FLAG_FULLSCREEN) != 0) {
      optionsFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      optLayoutFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE;
    }
    if ((this.flags & FLAG_HIDE_NAVIGATION) != 0) {
      optionsFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      optLayoutFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      // With the navigation bar hidden, either the low-profile bit or the hide-navigation bit
      // counts as hidden.
      triggerMask = (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  }

  private View.OnSystemUiVisibilityChangeListener visibilityListener =
      new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
          // Example: with flags 0x04 the mask is LOW_PROFILE|HIDE_NAVIGATION, so a vis value with
          // only HIDE_NAVIGATION set reports hidden.
          if ((vis & triggerMask) != 0) {
            listener.onVisibilityChanged(false);
            ImmersiveSystemUiHelper.this.visible = false;
          } else {
            // The bars are back, so only the layout flags are set again and the content keeps its
            // layout.
            view.setSystemUiVisibility(optionsFlags);
            listener.onVisibilityChanged(true);
            ImmersiveSystemUiHelper.this.visible = true;
          }
        }
      };

  @Override
  public void apply() {
    view.setOnSystemUiVisibilityChangeListener(visibilityListener);
  }
}
