/*
 * Connects EntryActionsView's annotated fields and click handler to the views of an inflated
 * layout, and undoes that in unbind. The constructor finds each view by id in source, casts it to
 * the field's type, and gives the six action rows click listeners that call onActionSelected with
 * the tapped view. It keeps its own references to those six rows so unbind can detach their
 * listeners after clearing the target's fields. An instance binds once in its constructor and can
 * be unbound once.
 */
package allen.town.focus.reader.ui.widget;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EntryActionsView_ViewBinding implements Unbinder {
	/**
	 * The bound view. unbind sets it to null, which marks the binding as cleared.
	 */
	private EntryActionsView target;

	/**
	 * Kept only so unbind can remove this row's click listener; the five fields below serve the
	 * same purpose for their rows.
	 */
	private View viewAddStar;

	private View viewMarkAsRead;

	private View viewMarkOlderAsRead;

	private View viewMarkNewerAsRead;

	private View viewShare;

	private View viewCopyLink;

	@UiThread
	public EntryActionsView_ViewBinding(EntryActionsView target, View source) {
		this.target = target;

		View view;
		// findRequiredView throws an IllegalStateException carrying this description when the id
		// is missing from the layout, so a layout lacking any of these ids fails here.
		view = Utils.findRequiredView(source, R.id.add_star, "field 'addStar' and method 'onActionSelected'");
		target.addStar = Utils.castView(view, R.id.add_star, "field 'addStar'", TextView.class);
		viewAddStar = view;
		// The debouncing listener drops a click that arrives before the main thread has handled
		// the previous one, so a quick double tap fires one action.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		target.addStarIcon = Utils.findRequiredViewAsType(source, R.id.add_star_icon, "field 'addStarIcon'", ImageView.class);
		view = Utils.findRequiredView(source, R.id.mark_as_read, "field 'markAsRead' and method 'onActionSelected'");
		target.markAsRead = Utils.castView(view, R.id.mark_as_read, "field 'markAsRead'", TextView.class);
		viewMarkAsRead = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		target.markAsReadIcon = Utils.findRequiredViewAsType(source, R.id.mark_as_read_icon, "field 'markAsReadIcon'", ImageView.class);
		// These two icons also appear in the icons list and in the range-row lists below, so
		// several fields point at the same view.
		target.markNewerIcon = Utils.findRequiredViewAsType(source, R.id.mark_newer_as_read_icon, "field 'markNewerIcon'", ImageView.class);
		target.markOlderIcon = Utils.findRequiredViewAsType(source, R.id.mark_older_as_read_icon, "field 'markOlderIcon'", ImageView.class);
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		// The older, newer, share and copy-link rows have no field of their own, only the click
		// handler, so they are held solely through the view references above.
		view = Utils.findRequiredView(source, R.id.mark_older_as_read, "method 'onActionSelected'");
		viewMarkOlderAsRead = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.mark_newer_as_read, "method 'onActionSelected'");
		viewMarkNewerAsRead = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.share, "method 'onActionSelected'");
		viewShare = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.copy_link, "method 'onActionSelected'");
		viewCopyLink = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onActionSelected(p0);
			}
		});
		// Each list keeps the id order of its annotation. Every lookup is required and throws
		// instead of returning null, so nothing is filtered out.
		target.icons = Utils.listFilteringNull(new ImageView[] {
			Utils.findRequiredViewAsType(source, R.id.mark_as_read_icon, "field 'icons'", ImageView.class),
			Utils.findRequiredViewAsType(source, R.id.mark_older_as_read_icon, "field 'icons'", ImageView.class),
			Utils.findRequiredViewAsType(source, R.id.mark_newer_as_read_icon, "field 'icons'", ImageView.class),
			Utils.findRequiredViewAsType(source, R.id.share_icon, "field 'icons'", ImageView.class),
			Utils.findRequiredViewAsType(source, R.id.add_star_icon, "field 'icons'", ImageView.class),
			Utils.findRequiredViewAsType(source, R.id.copy_link_icon, "field 'icons'", ImageView.class)
		});
		target.markNewerAsReadViews = Utils.listFilteringNull(new View[] {
			Utils.findRequiredView(source, R.id.mark_newer_as_read_icon, "field 'markNewerAsReadViews'"),
			Utils.findRequiredView(source, R.id.mark_newer_as_read, "field 'markNewerAsReadViews'")
		});
		target.markOlderAsReadViews = Utils.listFilteringNull(new View[] {
			Utils.findRequiredView(source, R.id.mark_older_as_read_icon, "field 'markOlderAsReadViews'"),
			Utils.findRequiredView(source, R.id.mark_older_as_read, "field 'markOlderAsReadViews'")
		});
	}

	@Override
	public void unbind() {
		EntryActionsView target = this.target;
		// A second unbind throws instead of passing silently.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing target first means any later unbind call hits the check above.
		this.target = null;

		// Every field set in the constructor is cleared, so the view no longer holds onto its
		// children.
		target.addStar = null;
		target.addStarIcon = null;
		target.markAsRead = null;
		target.markAsReadIcon = null;
		target.markNewerIcon = null;
		target.markOlderIcon = null;
		target.title = null;
		target.icons = null;
		target.markNewerAsReadViews = null;
		target.markOlderAsReadViews = null;

		// Each listener is removed before its reference is dropped, so the rows no longer call
		// into the target's handler.
		viewAddStar.setOnClickListener(null);
		viewAddStar = null;
		viewMarkAsRead.setOnClickListener(null);
		viewMarkAsRead = null;
		viewMarkOlderAsRead.setOnClickListener(null);
		viewMarkOlderAsRead = null;
		viewMarkNewerAsRead.setOnClickListener(null);
		viewMarkNewerAsRead = null;
		viewShare.setOnClickListener(null);
		viewShare = null;
		viewCopyLink.setOnClickListener(null);
		viewCopyLink = null;
	}
}
