package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the entries action bar. Each action button gets its field and a DebouncingOnClickListener
 * that calls the matching fragment method, so a quick double tap triggers the method only once.
 */
public class EntriesFragment_ViewBinding extends BaseListFragment_ViewBinding {
	private EntriesFragment target;
	private View refreshView;
	private View markAsReadView;
	private View moreView;
	private View nextFeedView;
	private View previousFeedView;
	
	
	@UiThread
	public EntriesFragment_ViewBinding(EntriesFragment target, View source) {
		super(target, source);
		this.target = target;
		
		View view;
		// Each required view must exist in the layout; the description string names the field and
		// method in the error raised when it is missing.
		target.actionsContainer = Utils.findRequiredView(source, R.id.actions_container, "field 'actionsContainer'");
		view = Utils.findRequiredView(source, R.id.action_mark_as_read, "field 'markAsReadButton' and method 'doMarkRead'");
		target.markAsReadButton = Utils.castView(view, R.id.action_mark_as_read, "field 'markAsReadButton'", ImageButton.class);
		markAsReadView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.doMarkRead();
			}
		});
		view = Utils.findRequiredView(source, R.id.action_next_feed, "field 'nextFeedButton' and method 'OnShowNextFeedClick'");
		target.nextFeedButton = Utils.castView(view, R.id.action_next_feed, "field 'nextFeedButton'", ImageButton.class);
		nextFeedView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.OnShowNextFeedClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.action_refresh, "field 'refreshButton' and method 'triggerRefresh'");
		target.refreshButton = Utils.castView(view, R.id.action_refresh, "field 'refreshButton'", ImageButton.class);
		refreshView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.triggerRefresh();
			}
		});
		view = Utils.findRequiredView(source, R.id.action_previous_feed, "field 'previousFeedButton' and method 'OnShowPreviousFeedClick'");
		target.previousFeedButton = Utils.castView(view, R.id.action_previous_feed, "field 'previousFeedButton'", ImageButton.class);
		previousFeedView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.OnShowPreviousFeedClick();
			}
		});
		// The switch-read button gets a field but no click handler here.
		target.switchReadButton = Utils.findRequiredViewAsType(source, R.id.action_switch_read_articles, "field 'switchReadButton'", ImageButton.class);
		// The more button gets a click handler but no field of its own.
		view = Utils.findRequiredView(source, R.id.action_more, "method 'moreSetting'");
		moreView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.moreSetting();
			}
		});
		
		// actionsIcons holds all six buttons in this order: refresh, mark as read, more, switch
		// read, next feed, previous feed.
		target.actionsIcons = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.action_refresh, "field 'actionsIcons'", ImageButton.class),
				Utils.findRequiredViewAsType(source, R.id.action_mark_as_read, "field 'actionsIcons'", ImageButton.class),
				Utils.findRequiredViewAsType(source, R.id.action_more, "field 'actionsIcons'", ImageButton.class),
				Utils.findRequiredViewAsType(source, R.id.action_switch_read_articles, "field 'actionsIcons'", ImageButton.class),
				Utils.findRequiredViewAsType(source, R.id.action_next_feed, "field 'actionsIcons'", ImageButton.class),
				Utils.findRequiredViewAsType(source, R.id.action_previous_feed, "field 'actionsIcons'", ImageButton.class));
	}
}
