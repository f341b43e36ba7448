/*
 * Connects ArticleFragment's action buttons, container and content animator to fields and click
 * handlers. Every view is resolved with a required lookup, which throws when the id is missing or
 * the view has the wrong type, so the layout must supply all of them. Six buttons get debounced
 * listeners that call the fragment's next, previous, starred, read, full-text and AI methods.
 * Those views are kept here so unbind can detach their listeners. unbind clears all eleven fields
 * and the six listeners, and throws on a second call.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewAnimator;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ArticleFragment_ViewBinding implements Unbinder {
  /**
   * This is set to null by unbind, which marks the bindings as cleared.
   */
  private ArticleFragment target;

  private View nextEntryActionView;

  private View previousEntryActionView;

  private View updateStarredActionView;

  private View updateReadActionView;

  private View fullTextActionView;

  private View aiActionView;

  @UiThread
  public ArticleFragment_ViewBinding(final ArticleFragment target, View source) {
    this.target = target;

    View view;
    // The container is bound as a plain View, with no type check.
    target.actionsContainer = Utils.findRequiredView(source, R.id.actions_container, "field 'actionsContainer'");
    target.contentAnimator = Utils.findRequiredViewAsType(source, R.id.content_animator, "field 'contentAnimator'", ViewAnimator.class);
    view = Utils.findRequiredView(source, R.id.action_next_entry, "field 'nextEntryView' and method 'nextEntry'");
    target.nextEntryView = Utils.castView(view, R.id.action_next_entry, "field 'nextEntryView'", ImageButton.class);
    nextEntryActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextEntry();
      }
    });
    // The anchor is bound as a plain View here, but the icon list below casts the same id to
    // ImageButton. The anchor must therefore be an ImageButton in the layout, or construction
    // throws.
    target.popupMenuAnchor = Utils.findRequiredView(source, R.id.popup_menu_anchor, "field 'popupMenuAnchor'");
    view = Utils.findRequiredView(source, R.id.action_previous_entry, "field 'previousEntryView' and method 'previousEntry'");
    target.previousEntryView = Utils.castView(view, R.id.action_previous_entry, "field 'previousEntryView'", ImageButton.class);
    previousEntryActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousEntry();
      }
    });
    // The quick share button gets a field in this binding but no click listener.
    target.quickShareButton = Utils.findRequiredViewAsType(source, R.id.action_quick_share, "field 'quickShareButton'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.action_update_starred_status, "field 'updateStarredStatusButton' and method 'updateStarredStatus'");
    target.updateStarredStatusButton = Utils.castView(view, R.id.action_update_starred_status, "field 'updateStarredStatusButton'", ImageButton.class);
    updateStarredActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateStarredStatus();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_update_read_status, "field 'updateStatusButton' and method 'updateReadStatus'");
    target.updateStatusButton = Utils.castView(view, R.id.action_update_read_status, "field 'updateStatusButton'", ImageButton.class);
    updateReadActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateReadStatus();
      }
    });
    // The full text button calls showReadableContent, not a method named after the button.
    view = Utils.findRequiredView(source, R.id.action_full_text, "field 'fullTextButton' and method 'showReadableContent'");
    target.fullTextButton = Utils.castView(view, R.id.action_full_text, "field 'fullTextButton'", ImageButton.class);
    fullTextActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showReadableContent();
      }
    });
    // The AI button calls showAIContent. Its view is kept so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.action_ai, "field 'aiButton' and method 'showAIContent'");
    target.aiButton = Utils.castView(view, R.id.action_ai, "field 'aiButton'", ImageButton.class);
    aiActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAIContent();
      }
    });
    // Eight buttons are listed in a fixed order: previous, read, starred, menu anchor, next, quick
    // share, full text, AI. Required lookups never return null, so the list always holds all
    // eight. Each button appears both here and in its own field.
    target.actionsIcons = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.action_previous_entry, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_update_read_status, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_update_starred_status, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.popup_menu_anchor, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_next_entry, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_quick_share, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_full_text, "field 'actionsIcons'", ImageButton.class), Utils.findRequiredViewAsType(source, R.id.action_ai, "field 'actionsIcons'", ImageButton.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    ArticleFragment target = this.target;
    // target is cleared first, so any later unbind call reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionsContainer = null;
    target.contentAnimator = null;
    target.nextEntryView = null;
    target.popupMenuAnchor = null;
    target.previousEntryView = null;
    target.quickShareButton = null;
    target.updateStarredStatusButton = null;
    target.updateStatusButton = null;
    target.fullTextButton = null;
    target.aiButton = null;
    target.actionsIcons = null;

    // Each listener is removed through the view kept in this class, because the fragment's fields
    // have just been nulled.
    nextEntryActionView.setOnClickListener(null);
    nextEntryActionView = null;
    previousEntryActionView.setOnClickListener(null);
    previousEntryActionView = null;
    updateStarredActionView.setOnClickListener(null);
    updateStarredActionView = null;
    updateReadActionView.setOnClickListener(null);
    updateReadActionView = null;
    fullTextActionView.setOnClickListener(null);
    fullTextActionView = null;
    aiActionView.setOnClickListener(null);
    aiActionView = null;
  }
}
