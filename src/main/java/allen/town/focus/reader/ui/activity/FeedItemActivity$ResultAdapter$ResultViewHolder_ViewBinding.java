/*
 * Binds a search result row's title and info text views into its view holder, and clears them
 * again on unbind. Both lookups are required, so a layout lacking either id throws during binding.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FeedItemActivity$ResultAdapter$ResultViewHolder_ViewBinding implements Unbinder {
  private FeedItemActivity.ResultAdapter.ResultViewHolder target;

  @UiThread
  public FeedItemActivity$ResultAdapter$ResultViewHolder_ViewBinding(
      FeedItemActivity.ResultAdapter.ResultViewHolder target, View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.result_title, "field 'titleView'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.result_info, "field 'info'", TextView.class);
  }

  @Override
  public void unbind() {
    FeedItemActivity.ResultAdapter.ResultViewHolder target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a later unbind trips the check above.
    this.target = null;

    target.titleView = null;
    target.info = null;
  }
}
