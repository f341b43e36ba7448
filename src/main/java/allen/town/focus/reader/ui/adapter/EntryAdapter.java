/*
 * Feeds a RecyclerView with feed entries that may be mixed with section headers and ad rows, plus
 * a trailing mark-all-read row when the reading group is readable. The whole list arrives through
 * call(), which swaps the list and redraws. getItemViewType maps each position to header (0),
 * entry (1), footer (2) or ad (3), and onCreateViewHolder inflates the matching holder, with the
 * entry layout picked from a per-group, per-account view-type preference. Text colours and the
 * thumbnail placeholder are fixed once in the constructor from that same layout choice. Swipes go
 * through the advrecyclerview callbacks, which paint an icon background and return a read or star
 * action that reports the entry to the SwipeListener.
 */
package allen.town.focus.reader.ui.adapter;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ads.ArticleAdLoader;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.ArticleImageActivity;
import allen.town.focus.reader.ui.fragment.EntriesFragment;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.StarredGroup;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.ui.reading.TagGroup;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.LogoLoader;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import rx.functions.Action1;

public final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ItemViewHolder> implements Action1<List<EntryAdapter.Item>>, SwipeableItemAdapter<EntryAdapter.ItemViewHolder> {
	/**
	 * Decides whether the footer exists and, by its runtime type (subscription, starred, tag),
	 * which labels, icons and read colours entry rows show.
	 */
	private final ReadingGroup group;
	public EntryClickListener listener;
	private EntriesFragment.EntriesHost fragmentCallback;
	private SwipeListener swipeListener;
	/**
	 * Starts empty so counts and lookups work before the first call(); afterwards it is the
	 * caller's list itself, not a copy.
	 */
	private List<Item> items = Collections.emptyList();
	/**
	 * Read by onCreateViewHolder for every entry row and by the isXxxThumbnail checks, so it
	 * decides both the inflated layout and the colour scheme.
	 */
	private int layoutId = R.layout.list_item_entry;
	public boolean showSummary;
	public int maxLines;
	public final int primaryColor;
	public final int accentColor;
	public final int readColor;
	public final int secondaryColor;
	private Activity activity;

	public Drawable placeholder;
	public final RequestManager glide;
	public final Account account;

	/**
	 * loadPreferences must run before the colour block below, because isBigThumbnail2() reads the
	 * layoutId it sets. The final colour fields are never recomputed, so a later loadPreferences
	 * call that switches to or from the big2 layout keeps the old colours.
	 */
	public EntryAdapter(Activity activity, ReadingGroup group, EntryClickListener listener,
						EntriesFragment.EntriesHost fragmentCallback, SwipeListener swipeListener, Account account) {
		this.group = group;
		this.listener = listener;
		this.fragmentCallback = fragmentCallback;
		this.swipeListener = swipeListener;
		this.accentColor = ThemeUtils.getAccentColor(activity);
		this.glide = Glide.with(activity);
		this.account = account;
		this.activity = activity;
		loadPreferences(activity);
		setHasStableIds(true);
		if (!isBigThumbnail2()) {
			this.readColor = ThemeUtils.getAttrColor(activity, R.attr.textColorReadItem);
			this.primaryColor = ThemeUtils.getAttrColor(activity, android.R.attr.textColorPrimary);
			this.secondaryColor = ThemeUtils.getAttrColor(activity, android.R.attr.textColorSecondary);
			this.placeholder = activity.getResources().getDrawable(R.drawable.ic_image_placehold_gray);
			this.placeholder.setColorFilter(ThemeUtils.getAttrColor(activity, R.attr.textColorReadItem), PorterDuff.Mode.SRC_IN);
		} else {
			this.readColor = ThemeUtils.getColor(activity, R.color.text_color_read_viso);
			this.primaryColor = ThemeUtils.getColor(activity, R.color.text_color_unread_viso);
			this.secondaryColor = this.primaryColor;
			this.placeholder = activity.getResources().getDrawable(R.drawable.entries_item_background);
		}
	}
	/**
	 * Maps the stored view-type name to a layout. Any name not listed, including null, falls back
	 * to the small thumbnail layout, so only "none" gives the plain layout without thumbnails.
	 */
	private int resolveLayout(Context context, SharedPreferences sharedPreferences) {
		String layout = MyApp.getPrefs(context).viewTypePreference.getViewTypeName(group, account.id());
		if("small".equals(layout))
			return R.layout.list_item_entry_small_thumbnail;
		else if("big".equals(layout))
			return R.layout.list_item_entry_big_thumbnail;
		else if("big2".equals(layout))
			return R.layout.list_item_entry_big_thumbnail2;
		else if("small2".equals(layout))
			return R.layout.list_item_entry_small_thumbnail2;
		else if("none".equals(layout))
			return R.layout.list_item_entry;
		return R.layout.list_item_entry_small_thumbnail;
	}

	private boolean isBigThumbnail() {
		return layoutId == R.layout.list_item_entry_big_thumbnail;
	}

	/**
	 * Both small variants count here, so the magazine image preview click in EntryViewHolder
	 * applies to either one.
	 */
	private boolean isSmallThumbnail() {
		return layoutId == R.layout.list_item_entry_small_thumbnail || layoutId == R.layout.list_item_entry_small_thumbnail2;
	}

	private boolean isBigThumbnail2() {
		return layoutId == R.layout.list_item_entry_big_thumbnail2;
	}

	private void onMarkAllReadClick(View view) {
		fragmentCallback.onAllMarkedRead();
	}

	/**
	 * Returns null rather than throwing for any index outside the list. The footer's position,
	 * which equals items.size(), therefore yields null, and the swipe callbacks use that to ignore
	 * it.
	 */
	public Item getItem(int position) {
		return position < 0 || position >= items.size() ? null : items.get(position);
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Can be called again to refresh the layout and summary settings, but only view holders
	 * inflated afterwards use the new layout.
	 */
	public void loadPreferences(Context context) {
		layoutId = resolveLayout(context, PreferenceManager.getDefaultSharedPreferences(context));
		showSummary = MyApp.getPrefs(context).viewPreferences.getSummaryEnabled(group, account.id());
		maxLines = MyApp.getPrefs(context).viewPreferences.getSummaryLines(group, account.id());
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) // header
			return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_entry_header, parent, false));
		if (viewType == 3) // ad
			return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, parent, false));
		// Type 1 and any other unlisted type fall through to the entry layout.
		if (viewType != 2)
			return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false)); // entry

		// The footer reuses HeaderViewHolder, and its button calls onAllMarkedRead() on the fragment
		// callback.
		final ViewGroup markAllReadLayout = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_mark_all_read, parent, false);
		ImageButton imageButton = markAllReadLayout.findViewById(R.id.action_mark_all_read_ib);
		imageButton.setColorFilter(ThemeUtils.getAttrColor(parent.getContext(), android.R.attr.textColorSecondary), PorterDuff.Mode.SRC_IN);
		imageButton.setOnClickListener(this::onMarkAllReadClick);
		return new HeaderViewHolder(markAllReadLayout);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// The footer position has no Item behind it, so it is never bound and keeps the state set
		// when it was created.
		if (position < items.size())
			holder.bind(items.get(position));

		// Header, footer and ad rows get 0 for both values. Entry rows get -0.2f, and the second
		// value stays 0 when a swipe anywhere closes the screen (right swipes are then the pane's).
		int viewType = getItemViewType(position);
		if (viewType == 0/*header*/ || viewType == 2/*mark all read*/ || viewType == 3/*ad*/) {
			holder.setMaxLeftSwipeAmount(0);
			holder.setMaxRightSwipeAmount(0);
		} else if (Prefs.isArticleListSwipeEnabled(holder.itemView.getContext())) {
			holder.setMaxLeftSwipeAmount(-0.2f);
			holder.setMaxRightSwipeAmount(0);
		} else {
			holder.setMaxLeftSwipeAmount(-0.2f);
			holder.setMaxRightSwipeAmount(0.2f);
		}
	}

	@Override
	public int onGetSwipeReactionType(@NonNull ItemViewHolder viewHolder, int position, int x, int y) {
		// Left only, leaving a right drag to the parent (2 | 32768), when the row may not slide
		// right: a 0 amount alone still lets a right swipe through; otherwise both ways (8194).
		return viewHolder.getMaxRightSwipeAmount() == 0 ? 32770 : 8194;
	}

	/**
	 * Result 1 puts the read or unread icon, chosen by the entry's current state, 16dp in from the
	 * right edge. Result 3 puts the star or unstar icon 16dp in from the left edge. Other results
	 * leave the background alone.
	 */
	@Override
	public void onSetSwipeBackground(@NonNull ItemViewHolder holder, int position, int result) {
		final Item item = getItem(position);
		if (item == null || item.entry == null)
			return;
		switch (result) {
			case 1:
				if (getItem(position).entry.unread())
					applyIconBackground(holder.itemView, 0, 16, R.drawable.ic_action_done, Gravity.RIGHT);
				else
					applyIconBackground(holder.itemView, 0, 16, R.drawable.ic_action_unread, Gravity.RIGHT);
				break;
			case 3:
				if (getItem(position).entry.starred())
					applyIconBackground(holder.itemView, 16, 0, R.drawable.ic_action_un_star, Gravity.LEFT);
				else
					applyIconBackground(holder.itemView, 16, 0, R.drawable.ic_action_star, Gravity.LEFT);
				break;
		}
	}

	@Nullable
	@Override
	public SwipeResultAction onSwipeItem(@NonNull ItemViewHolder holder, int position, int result) {
		Logger.debug("onSwipeItem(position = " + position + ", result = " + result + ")");

		if (getItem(position) == null || getItem(position).entry == null)
			return null;

		switch (result) {
			case 2:
				UiHelper.vibrate(holder.itemView.getContext());
				return new ReadSwipeAction(this, position);
			case 4:
				UiHelper.vibrate(holder.itemView.getContext());
				return new StarSwipeAction(this, position);
			default:
				return null;
		}
	}

	@Override
	public void onSwipeItemStarted(@NonNull ItemViewHolder holder, int position) {

	}

	@Override
	public void onViewRecycled(@NonNull ItemViewHolder holder) {
		// Clearing the Glide request cancels any pending load, so a late thumbnail for the old
		// entry cannot land in a view that was reused for another entry.
		if (holder != null && holder instanceof EntryViewHolder) {
			EntryAdapter.EntryViewHolder holder2 = (EntryAdapter.EntryViewHolder) holder;
			if (holder2.thumbnail != null) {
				glide.clear(holder2.thumbnail);
			}
		}

		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		// Example: 10 items in a readable group give 11 rows, the last being the footer. An empty
		// list gives 0, so the footer never shows on its own.
		return group.isReadable() && items.size() > 0 ? (items.size() + 1) : items.size(); // +1 for the mark all read footer
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id follows the slot and not the entry when the list
		// changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with getItemCount: with a readable group the index items.size() is the
		// footer; every lower index is read from the list.
		if (group.isReadable() && position == items.size())
			return 2; // Show mark all read footer
		return items.get(position).header ? 0 : items.get(position).ad ? 3 : 1;
	}

	@Override
	public void call(List<Item> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Because && binds tighter than ||, a header matches on its non-empty label and an entry
	 * matches on its entry id. Ads never match. The first match wins, and -1 means no match.
	 */
	public int indexOfItem(String id) {
		int nbItems = items.size();
		for (int i = 0; i < nbItems; i++) {
			Item item = items.get(i);
			if (item.header && !TextUtils.isEmpty(item.label) && item.label.equals(id) || !item.header && !item.ad && item.entry.id().equals(id))
				return i;
		}
		return -1;
	}

	/**
	 * Builds a two-layer background: an accent-colour fill, and the icon bitmap placed by gravity
	 * and inset by the given dp amounts. Only layer 1 (the icon) is inset, so the fill still
	 * covers the whole row.
	 */
	private void applyIconBackground(View itemView, int swipeLeft, int swipeRight, @DrawableRes int resId, int gravity) {
		GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setColor(ThemeUtils.getAccentColor(itemView.getContext()));

		Bitmap bitmap = BitmapFactory.decodeResource(itemView.getResources(), resId);
		BitmapDrawable iconDrawable = new BitmapDrawable(itemView.getResources(), bitmap);
		iconDrawable.setGravity(gravity | Gravity.CENTER_VERTICAL);

		LayerDrawable drawable = new LayerDrawable(new Drawable[]{backgroundDrawable, iconDrawable});
		drawable.setLayerInset(1, UiHelper.dpToPx(itemView.getContext(), swipeLeft), 0, UiHelper.dpToPx(itemView.getContext(), swipeRight), 0);
		itemView.setBackground(drawable);
	}

	public interface EntryClickListener {
		void onEntryClick(FeedEntry entry, int position);
		void onEntryLongClick(FeedEntry entry);
	}

	public interface SwipeListener {
		void onSwipeRead(FeedEntry entry);
		void onSwipeStar(FeedEntry entry);
	}

	/**
	 * Base for all four row kinds; entryId holds the entry id for entries and the label for
	 * headers and ads. Ad items have a null label.
	 */
	public abstract class ItemViewHolder extends AbstractSwipeableItemViewHolder {
		private String entryId;
		public ItemViewHolder(View itemView) {
			super(itemView);
		}

		public abstract void bind(Item item);

		public String getEntryId() {
			return entryId;
		}

		public void setEntryId(String entryId) {
			this.entryId = entryId;
		}
	}

	/**
	 * Also used for the mark-all-read footer, whose layout is inflated in onCreateViewHolder and
	 * never bound.
	 */
	public final class HeaderViewHolder extends ItemViewHolder {
		private final TextView label;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			this.label = itemView.findViewById(R.id.label);
		}

		@Override
		@NonNull
		public View getSwipeableContainerView() {
			return label;
		}

		@Override
		public void bind(Item item) {
			this.setEntryId(item.label);
			this.label.setText(item.label);
		}
	}

	public final class AdViewHolder extends ItemViewHolder {
		private final FrameLayout frame;
		private final View holder;

		public AdViewHolder(View itemView) {
			super(itemView);
			this.frame = itemView.findViewById(R.id.ad_frame);
			this.holder = itemView.findViewById(R.id.ad_holder);
		}

		/**
		 * Checked on every bind, so an ad frame is reloaded each time the row is bound and
		 * collapses once the app is ad-free.
		 */
		private void updateVisibility() {
			if (!MyApp.getInstance().isAdFree()) {
				frame.setVisibility(View.VISIBLE);
				ArticleAdLoader.loadAd(EntryAdapter.this.activity, frame);
			} else {
				frame.setVisibility(View.GONE);
			}
		}

		@Override
		@NonNull
		public View getSwipeableContainerView() {
			return holder;
		}

		@Override
		public void bind(Item item) {
			this.setEntryId(item.label);
			updateVisibility();
		}
	}

	public final class EntryViewHolder extends ItemViewHolder {
		private final DateFormat timeFormat;
		public FeedEntry entry;

		private final View rootView;
		private final Drawable iconDrawable;

		private final TextView titleView;
		private final TextView summaryView;
		private final TextView subscriptionView;
		private final TextView dateView;
		private final ImageView separatorIcon;
		private final ImageView starIcon;
		private final ImageView thumbnail;
		private final ImageView logo;

		public EntryViewHolder(View itemView) {
			super(itemView);
			// The application context is used so the format does not hold on to the activity.
			this.timeFormat = android.text.format.DateFormat.getTimeFormat(itemView.getContext().getApplicationContext());

			this.subscriptionView = itemView.findViewById(R.id.subscription);
			this.titleView = itemView.findViewById(R.id.title);
			this.dateView = itemView.findViewById(R.id.date);
			this.summaryView = itemView.findViewById(R.id.summary);
			this.separatorIcon = itemView.findViewById(R.id.date_separator);
			this.starIcon = itemView.findViewById(R.id.starred_icon);
			this.thumbnail = itemView.findViewById(R.id.thumbnail);
			this.logo = itemView.findViewById(R.id.subscription_logo);

			rootView = itemView.findViewById(R.id.item_entry_root_view);
			// mutate() gives this holder its own drawable state, so the colour filters set in bind
			// do not affect the icon in other rows.
			iconDrawable = rootView.getResources().getDrawable(R.drawable.ic_action_feed).mutate();
			// The position passed to the listener is the Item.position stored in the view tag by
			// bind, not the adapter position, which also counts headers and ads.
			rootView.setOnClickListener(sender -> this.onItemClick(itemView, sender));
			rootView.setOnLongClickListener(this::onItemLongClick);

			// The thumbnail opens the image viewer only in the small layouts with the magazine
			// preview preference on, or in the big layout with the card preview preference on;
			// otherwise it has no click handler.
			if (isSmallThumbnail() && Prefs.isPreviewImageMagazine(activity)) {
				thumbnail.setOnClickListener(this::onThumbnailClick);
			} else if (isBigThumbnail() && Prefs.isPreviewImageCard(activity)) {
				thumbnail.setOnClickListener(this::onThumbnailClickAlt);
			}
		}

		private void onItemClick(View itemView, View sender) {
			listener.onEntryClick(entry, (Integer) itemView.getTag());
		}

		private boolean onItemLongClick(View sender) {
			listener.onEntryLongClick(entry);
			return true;
		}

		private void onThumbnailClick(View sender) {
			// The viewer gets the single thumbnail URL both as the image to show and as a
			// one-element list.
			ArticleImageActivity.start(activity, entry.thumbnail(), "", null, new ArrayList<String>() {{
				add(entry.thumbnail());
			}});
		}

		private void onThumbnailClickAlt(View sender) {
			final String url = entry.thumbnail();
			ArticleImageActivity.start(activity, url, "", null, new ArrayList<String>() {{
				add(entry.thumbnail());
			}});
		}

		@Override
		@NonNull
		public View getSwipeableContainerView() {
			return rootView;
		}

		@Override
		public void bind(Item item) {
			this.setEntryId(item.entry.id());
			this.itemView.setTag(item.position);
			this.entry = item.entry;

			if (TextUtils.isEmpty(entry.title())) {
				this.titleView.setVisibility(View.GONE);
			} else {
				this.titleView.setVisibility(View.VISIBLE);
				CharSequence title = Html.fromHtml(entry.title());
				this.titleView.setText(title);
			}

			// The big2 layout never shows a summary, and an empty summary hides the view instead
			// of leaving a blank line.
			if (showSummary && !isBigThumbnail2()) {
				this.summaryView.setText(entry.summary());
				this.summaryView.setVisibility(TextUtils.isEmpty(entry.summary()) ? View.GONE : View.VISIBLE);
			} else {
				this.summaryView.setVisibility(View.GONE);
			}

			this.summaryView.setMaxLines(maxLines);

			// Subscription groups hide the feed label; other groups show it, or an empty label
			// when the entry has none.
			if (group instanceof SubscriptionGroup) {
				this.subscriptionView.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(entry.subscriptionLabel())) {
					this.subscriptionView.setText(Html.fromHtml(entry.subscriptionLabel()));
				} else {
					this.subscriptionView.setText("");
				}
				this.subscriptionView.setVisibility(View.VISIBLE);
			}
			// The bullet separator is added only when a label is actually shown. Example: label
			// "News" in a tag group gives " • " followed by the formatted date; in a subscription
			// group only the date is shown.
			this.dateView.setText((!TextUtils.isEmpty(entry.subscriptionLabel())&& this.subscriptionView.getVisibility() == View.VISIBLE ? " \u2022 " : "") + DateFormatter.formatDate(itemView.getContext(), entry.published()));

			// Unread colours are applied first; the read branch below may then override them.
			dateView.setTextColor(primaryColor);
			subscriptionView.setTextColor(accentColor);
			titleView.setTextColor(primaryColor);
			summaryView.setTextColor(secondaryColor);
			starIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			separatorIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			iconDrawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

			if (entry.unread()) {
				separatorIcon.setImageResource(R.drawable.ic_action_unread);
			} else {
				separatorIcon.setImageResource(R.drawable.ic_action_done);
				// Read entries are greyed out everywhere except in starred or tag groups whose own
				// preference turns the read colour off.
				if ((!(group instanceof StarredGroup)
						|| Prefs.isStaredListShowReadColor(rootView.getContext()))
						&& (!(group instanceof TagGroup)
						|| Prefs.isTagListShowReadColor(rootView.getContext()))) {

					iconDrawable.setColorFilter(readColor, PorterDuff.Mode.SRC_IN);

					dateView.setTextColor(readColor);
					subscriptionView.setTextColor(readColor);
					separatorIcon.setColorFilter(readColor, PorterDuff.Mode.SRC_IN);
					summaryView.setTextColor(readColor);
					titleView.setTextColor(readColor);
					starIcon.setColorFilter(readColor, PorterDuff.Mode.SRC_IN);
				}
			}

			// The logo is loaded with the feed icon as its fallback, and only when the preference
			// is on, the group is not a subscription group and the layout has a logo view.
			if (Prefs.isShowSubLogo(rootView.getContext())
					&& !(group instanceof SubscriptionGroup)
					&& logo != null) {

				logo.setVisibility(View.VISIBLE);
				LogoLoader.loadLogoWithFallbacks(itemView.getContext(), glide,
						entry.subscriptionWebsiteUrl(),
						entry.subscriptionVisualUrl(),
						iconDrawable,
						logo,
						entry.unread(),
						account.useClearbitFirst(),
						entry.useInoreaderIcon());
			}

			// The star icon is hidden in the starred group, where every row would show it.
			this.starIcon.setVisibility(entry.starred() && !(group instanceof StarredGroup) ? View.VISIBLE : View.GONE);

			// The plain layout has no thumbnail view, so binding stops here.
			if (thumbnail == null)
				return;

			// The big2 layout keeps its thumbnail visible even without a URL, so the placeholder
			// background fills the image area.
			if (TextUtils.isEmpty(entry.thumbnail()) && !isBigThumbnail2()) {
				thumbnail.setVisibility(View.GONE);
			} else {
				thumbnail.setVisibility(View.VISIBLE);
				DrawableCrossFadeFactory crossFade = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();

				String url = entry.thumbnail();
				if(!TextUtils.isEmpty(url))
					url = Html.fromHtml(url).toString();
				if (entry.unread()) {
					// Unread thumbnails are center-cropped with a corner radius of 16 and no
					// margin, cross-faded over 300 ms and loaded at high priority.
					glide.load(url)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.apply(new RequestOptions()
									.transform(new CenterCrop(), new RoundedCornersTransformation(16, 0)))
							.placeholder(placeholder)
							.transition(DrawableTransitionOptions.withCrossFade(crossFade))
							.priority(Priority.HIGH)
							.into(thumbnail);

				} else {
					// read entries get the read mask drawn over the thumbnail
					glide.load(url)
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.apply(new RequestOptions()
									.transform(new ColorFilterTransformation(ThemeUtils.getAttrColor(rootView.getContext(), R.attr.article_read_mask)),
											new CenterCrop(), new RoundedCornersTransformation(16, 0)))
							.placeholder(placeholder)
							.transition(DrawableTransitionOptions.withCrossFade(crossFade))
							.priority(Priority.HIGH)
							.into(thumbnail);
				}
			}
		}
	}

	/**
	 * A static class, so the action does not keep an implicit link to the adapter. Its adapter
	 * field is cleared in onCleanUp, after which the action can no longer run.
	 */
	private static class ReadSwipeAction extends SwipeResultActionDefault {
		private EntryAdapter adapter;
		private final int position;

		ReadSwipeAction(EntryAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			adapter = null;
		}

		@Override
		protected void onPerformAction() {
			// Looks up the entry again by the position captured when the swipe started, then hands
			// it to the listener, which decides how the read state changes.
			super.onPerformAction();

			FeedEntry item = adapter.getItem(position).entry;
			adapter.swipeListener.onSwipeRead(item);
		}
	}

	private static class StarSwipeAction extends SwipeResultActionDefault {
		private EntryAdapter adapter;
		private final int position;

		StarSwipeAction(EntryAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			adapter = null;
		}

		@Override
		protected void onPerformAction() {
			// Same lookup as the read action; the listener decides how the starred state changes.
			super.onPerformAction();

			FeedEntry item = adapter.getItem(position).entry;
			adapter.swipeListener.onSwipeStar(item);
		}
	}

	/**
	 * Private constructors allow only three kinds: an entry with its position, a header with a
	 * label, and an ad. Header and ad rows get position -1 and a null entry.
	 */
	public static final class Item {
		public boolean header = false;
		public boolean ad = false;
		public final int position;
		public final FeedEntry entry;
		public final String label;

		private Item(FeedEntry entry, int position) {
			this.entry = entry;
			this.position = position;
			this.label = null;
		}

		private Item(String label) {
			this.header = true;
			this.label = label;
			this.position = -1;
			this.entry = null;
		}

		private Item() {
			this.ad = true;
			this.position = -1;
			this.entry = null;
			this.label = null;
		}

		public static Item createEntry(FeedEntry entry, int position) {
			return new Item(entry, position);
		}

		public static Item createAd() {
			return new Item();
		}

		public static Item createHeader(String headerTitle) {
			return new Item(headerTitle);
		}

		public boolean isHeader() {
			return header;
		}

		public FeedEntry getEntry() {
			return entry;
		}
	}
}
