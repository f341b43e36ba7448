/*
 * Binds BaseListFragment's two optional buttons. The switch button gets a debounced click that
 * calls toggleShowReadItems, but only when the layout contains it. unbind nulls both fields,
 * detaches that listener if one was set, and throws when called twice.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BaseListFragment_ViewBinding implements Unbinder {
  private BaseListFragment target;

  private View switchReadArticlesView;

  @UiThread
  public BaseListFragment_ViewBinding(final BaseListFragment target, View source) {
    this.target = target;

    View view;
    // findViewById returns null when the id is absent, and castView passes that null through. The
    // listener is attached only when a real view was found.
    view = source.findViewById(R.id.action_switch_read_articles);
    target.switchReadArticlesButton = Utils.castView(view, R.id.action_switch_read_articles, "field 'switchReadArticlesButton'", ImageButton.class);
    if (view != null) {
      switchReadArticlesView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.toggleShowReadItems();
        }
      });
    }
    target.refreshButton = Utils.findOptionalViewAsType(source, R.id.action_refresh, "field 'refreshButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.switchReadArticlesButton = null;
    target.refreshButton = null;

    // This guards the case where the layout had no switch button, so no view was tracked.
    if (switchReadArticlesView != null) {
      switchReadArticlesView.setOnClickListener(null);
      switchReadArticlesView = null;
    }
  }
}
