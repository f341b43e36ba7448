/*
 * Connects a search-result row's view fields to the views inside its layout and releases them
 * again. The constructor finds each of the seven ids in the row view, checks the view's type and
 * stores it on the holder. unbind then sets the same fields to null so the holder no longer keeps
 * the views. The constructor must run first, and each binding can be unbound only once.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AddContentActivity$ResultAdapter$ResultViewHolder_ViewBinding implements Unbinder {
  private AddContentActivity.ResultAdapter.ResultViewHolder target;

  @UiThread
  public AddContentActivity$ResultAdapter$ResultViewHolder_ViewBinding(AddContentActivity.ResultAdapter.ResultViewHolder target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.result_image, "field 'image'", ImageView.class);
    target.subscribe = Utils.findRequiredViewAsType(source, R.id.subscribe, "field 'subscribe'", ImageButton.class);
    target.subscribeContainer = Utils.findRequiredViewAsType(source, R.id.subscribe_container, "field 'subscribeContainer'", ViewAnimator.class);
    target.subscribeDone = Utils.findRequiredViewAsType(source, R.id.subscribe_done, "field 'subscribeDone'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.result_title, "field 'titleView'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.result_description, "field 'description'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.result_info, "field 'info'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddContentActivity.ResultAdapter.ResultViewHolder target = this.target;
    // Clearing the stored target marks the binding as spent, so a second unbind fails here instead
    // of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.subscribe = null;
    target.subscribeContainer = null;
    target.subscribeDone = null;
    target.titleView = null;
    target.description = null;
    target.info = null;
  }
}
