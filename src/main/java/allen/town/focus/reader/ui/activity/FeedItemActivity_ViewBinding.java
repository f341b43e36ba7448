/*
 * Binds FeedItemActivity's container, animator, progress bar, result list and title into its
 * fields after the superclass binding. Every lookup is required, so a missing id throws while
 * binding.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

public class FeedItemActivity_ViewBinding extends ThemedActivity_ViewBinding {
  private FeedItemActivity target;

  @UiThread
  public FeedItemActivity_ViewBinding(FeedItemActivity target, View source) {
    super(target, source);

    this.target = target;

    target.container = Utils.findRequiredView(source, R.id.container, "field 'container'");
    // Typed lookups also check the view's class and fail if the view has a different type.
    target.contentAnimator = Utils.findRequiredViewAsType(source, R.id.content_animator, "field 'contentAnimator'", ViewAnimator.class);
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.resultView = Utils.findRequiredViewAsType(source, R.id.result_list, "field 'resultView'", RecyclerView.class);
    target.feedTitle = Utils.findRequiredViewAsType(source, R.id.feed_title, "field 'feedTitle'", TextView.class);
  }
}
