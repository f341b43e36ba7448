/*
 * Wires the add-content screen's six view fields to the views of its layout after the inherited
 * binding has handled the base activity's fields. Each lookup is required: a missing id or a view
 * of the wrong type stops the binding with an exception instead of leaving a null field.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ViewAnimator;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

public class AddContentActivity_ViewBinding extends ThemedActivity_ViewBinding {
  private AddContentActivity target;

  @UiThread
  public AddContentActivity_ViewBinding(AddContentActivity target, View source) {
    // The base binding runs first so the parent's fields are set before these.
    super(target, source);

    this.target = target;

    target.container = Utils.findRequiredView(source, R.id.container, "field 'container'");
    target.contentAnimator = Utils.findRequiredViewAsType(source, R.id.content_animator, "field 'contentAnimator'", ViewAnimator.class);
    target.progressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.resultView = Utils.findRequiredViewAsType(source, R.id.result_list, "field 'resultView'", RecyclerView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchView'", SearchView.class);
    target.topicListView = Utils.findRequiredViewAsType(source, R.id.topic_list, "field 'topicListView'", RecyclerView.class);
  }
}
