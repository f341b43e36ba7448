/*
 * Shows an action sheet for one feed entry: its title, plus rows to mark it read or unread, mark
 * older or newer entries as read, share, star and copy the link. The constructor inflates the
 * layout into this view and binds the fields. bind then fills the rows for a given entry, and each
 * tapped row reports its view id together with that entry to the listener. setNewerOlderVisible
 * shows or hides the two range rows as a pair.
 */
package allen.town.focus.reader.ui.widget;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.util.DeviceUtils;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;

import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import butterknife.Action;
import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

public class EntryActionsView extends LinearLayout {

	/**
	 * Entry set by bind. A click before the first bind reports null.
	 */
	private FeedEntry entry;
	@BindView(R.id.add_star)
	TextView addStar;
	@BindView(R.id.add_star_icon)
	ImageView addStarIcon;
	@BindView(R.id.mark_as_read)
	TextView markAsRead;
	@BindView(R.id.mark_as_read_icon)
	ImageView markAsReadIcon;
	@BindView(R.id.title)
	TextView title;
	private EntryActionListener listener;

	/**
	 * All six icons receive the same tint in the constructor; this order fixes the order of the
	 * bound list.
	 */
	@BindViews({R.id.mark_as_read_icon, R.id.mark_older_as_read_icon, R.id.mark_newer_as_read_icon, R.id.share_icon, R.id.add_star_icon, R.id.copy_link_icon})
	List<ImageView> icons;
	@BindViews({R.id.mark_newer_as_read_icon, R.id.mark_newer_as_read})
	List<View> markNewerAsReadViews;
	@BindViews({R.id.mark_older_as_read_icon, R.id.mark_older_as_read})
	List<View> markOlderAsReadViews;
	@BindView(R.id.mark_newer_as_read_icon)
	ImageView markNewerIcon;
	@BindView(R.id.mark_older_as_read_icon)
	ImageView markOlderIcon;

	public interface EntryActionListener {
		void onAction(int action, FeedEntry entry);
	}

	public EntryActionsView(FragmentActivity context, ReadingGroup.ReadingOrder readingOrder, EntryActionListener listener) {
		super(context);
		this.listener = listener;
		setOrientation(VERTICAL);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		inflate(context, R.layout.entry_actions_view, this);
		// Must follow the inflate, because binding looks up the views inflated just before. The
		// fields are null until this line.
		ButterKnife.bind(this);
        SystemBarTintManager systemBarTint = new SystemBarTintManager(context);
		// 8dp of bottom padding, plus the navigation bar inset when that bar is translucent, so
		// the last row stays above it.
		int padding = (int) UiHelper.dpToPx(context, 8);
		if (DeviceUtils.hasTranslucentNavigationBar()) {
			padding += systemBarTint.getConfig().getPixelInsetBottom();
		}
		setPadding(0, 0, 0, padding);
		ViewCollections.run(icons, new Action<ImageView>() {
			@Override
			public void apply(@NonNull ImageView view, int index) {
				// The tint is resolved from the theme's secondary text color and drawn with
				// SRC_IN, so only the icon shape takes the color.
				view.setColorFilter(ThemeUtils.getAttrColor(getContext(),
						android.R.attr.textColorSecondary), PorterDuff.Mode.SRC_IN);
			}
		});
	}

	public void bind(FeedEntry entry) {
		this.entry = entry;
		// An entry with an empty or null title shows its summary instead, as plain text. A present
		// title is parsed as HTML.
		if (TextUtils.isEmpty(entry.title())) {
			title.setText(entry.summary());
		} else {
			title.setText(Html.fromHtml(entry.title()));
		}
		// The read row offers the opposite of the current state: an unread entry gets the done
		// icon and the mark-as-read label, while a read one gets the unread icon and the
		// keep-unread label.
		markAsReadIcon.setImageResource(entry.unread() ? R.drawable.ic_action_done : R.drawable.ic_action_unread);
		markAsRead.setText(getContext().getString(entry.unread() ? R.string.mark_as_read : R.string.keep_unread));
		// Likewise, the star row offers to remove the star when the entry is starred and to add it
		// otherwise.
		addStarIcon.setImageResource(entry.starred() ? R.drawable.ic_action_un_star : R.drawable.ic_action_star);
		addStar.setText(getContext().getString(entry.starred() ? R.string.remove_star : R.string.add_star));
	}

	public void setNewerOlderVisible(final boolean visible) {
		// Icon and label of each range row are toggled together. GONE, rather than INVISIBLE, lets
		// hidden rows give up their space.
		ViewCollections.run(markOlderAsReadViews, new Action<View>() {
			@Override
			public void apply(@NonNull View view, int index) {
				view.setVisibility(visible ? VISIBLE : GONE);
			}
		});
		ViewCollections.run(markNewerAsReadViews, new Action<View>() {
			@Override
			public void apply(@NonNull View view, int index) {
				view.setVisibility(visible ? VISIBLE : GONE);
			}
		});
	}

	/**
	 * The listener receives the view id, so callers tell actions apart by these six ids.
	 */
	@OnClick({R.id.mark_as_read, R.id.mark_older_as_read, R.id.mark_newer_as_read, R.id.share, R.id.add_star, R.id.copy_link})
	public void onActionSelected(View view) {
		listener.onAction(view.getId(), entry);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}
}
