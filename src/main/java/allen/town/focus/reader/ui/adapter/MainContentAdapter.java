/*
 * Shows the current account's reading groups in a RecyclerView as headers, content rows and
 * placeholder footers, where categories can fold their child rows open and shut. The adapter
 * subscribes as an Rx Action1 and takes each new group list whole. getItemViewType picks one of
 * three layouts, and the view type passed to GroupViewHolder decides which child views it looks
 * up. Content rows report clicks to ItemListener. A tap on a category's unread area flips the
 * flags of the category and its hidden children, saves the state on an IO thread and rebinds all
 * rows.
 */
package allen.town.focus.reader.ui.adapter;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.util.LogoLoader;
import allen.town.focus.reader.util.ThemeUtils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public final class MainContentAdapter extends RecyclerView.Adapter<MainContentAdapter.GroupViewHolder> implements Action1<List<ReadingGroup>> {
    /**
     * Tints icons and the footer's empty logo with the theme's secondary text color; SRC_IN keeps
     * each icon's shape and replaces its color.
     */
    public final ColorFilter textColorFilter;
    public final int accentColor;
    public final RequestManager glideManager;
    private final Account account;
    private List<ReadingGroup> items = Collections.emptyList();
    private ItemListener listener;

    public MainContentAdapter(Context context, ItemListener listener) {
        this.listener = listener;
        accentColor = ThemeUtils.getAccentColor(context);
        textColorFilter = new PorterDuffColorFilter(ThemeUtils.getAttrColor(context,
                android.R.attr.textColorSecondary), PorterDuff.Mode.SRC_IN);
        // Looked up once, synchronously, from the account id in preferences; it is used later to
        // save category expansion and to choose the logo source.
        account = MyApp.getDatabase(context)
                .getAccountStore()
                .getAccountById(MyApp.getPrefs(context).currentAccount.getValue());
        glideManager = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes and do not identify a group.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Header is tested first, so a group that is both a header and a placeholder gets view
        // type 0.
        if(items.get(position).isHeader()) {
            return 0;
        } else if(items.get(position).isPlaceholder()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void call(List<ReadingGroup> newItems) {
        // The list is kept by reference, and toggleExpand later changes the expanded flags of
        // these same group objects.
        items = newItems;
        notifyDataSetChanged();
    }

    public List<ReadingGroup> getCurrentItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        holder.bindGroup(items.get(position), position);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
            return new GroupViewHolder(view, listener, 0);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);
            return new GroupViewHolder(view, listener, 2);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_content, parent, false);
            return new GroupViewHolder(view, listener, 1);
        }
    }

    @Override
    public void onViewRecycled(@NonNull GroupViewHolder holder) {
        // Only content rows have a logo view, so only they can have a pending Glide load to cancel
        // before the view is reused.
        if (holder != null && holder.logoView != null) {
            glideManager.clear(holder.logoView);
        }
        super.onViewRecycled(holder);
    }

    public interface ItemListener {
        void onItemLongClick(ReadingGroup item);

        void onItemClick(ReadingGroup item);
    }

    final class GroupViewHolder extends RecyclerView.ViewHolder {
        private ReadingGroup group;
        /**
         * Both listeners read group when they fire, so they report whichever item bindGroup
         * assigned last, not the one present when the holder was built.
         */
        private final View.OnClickListener clickListener = view -> listener
                .onItemClick(group);
        private final View.OnLongClickListener longClickListener = view -> {
            listener.onItemLongClick(group);
            return true;
        };
        final ImageView logoView;
        final View leftGapView;
        final View unreadLayout;
        final TextView labelView;
        final ImageView expandIcon;
        final TextView unreadView;
        final TextView logoTextView;
        private final int viewType;

        public GroupViewHolder(View itemView,
                               ItemListener listener,
                               int inViewType) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.label);
            logoTextView = (TextView) itemView.findViewById(R.id.logo_text);
            leftGapView = itemView.findViewById(R.id.left_gap);
            unreadLayout = itemView.findViewById(R.id.unread_ll);
            expandIcon = (ImageView) itemView.findViewById(R.id.expand_iv);

            // Only content rows get click handling and an unread view. Headers and footers leave
            // logoView and unreadView null, and bindGroup touches those views only for view type
            // 1.
            if (inViewType == 1) {
                logoView = (ImageView) itemView.findViewById(R.id.logo);
                unreadView = (TextView) itemView.findViewById(R.id.unread);
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(longClickListener);

                unreadView.setTextColor(accentColor);
            } else if (inViewType == 0) {
                logoView = null;
                unreadView = null;
                labelView.setTextColor(accentColor);
            } else {
                logoView = null;
                unreadView = null;
                ImageView emptyView = (ImageView) itemView.findViewById(R.id.empty_logo);
                emptyView.setColorFilter(textColorFilter);
            }

            viewType = inViewType;
        }

        private void toggleExpand(int position, ReadingGroup item, View view) {
            // Children directly follow their parent in the list
            for (int i = position + 1; i < items.size() && items.get(i).isHidden(); i++) {
                // The loop stops at the first row that is not hidden, so only the unbroken run of
                // children under this category flips. For example, a category at 3 with hidden
                // rows at 4 and 5 and a visible row at 6 toggles only 4 and 5.
                items.get(i).setExpanded(!items.get(i).isExpanded());
            }
            item.setExpanded(!item.isExpanded());
            // The parent's new state is written off the main thread; the emitted 1 only triggers
            // the subscriber.
            rx.Observable.just(1).observeOn(rx.schedulers.Schedulers.io()).subscribe(integer -> saveExpandedState(item, integer));
            // A full refresh rebinds every row, so the children pick up their new visibility and
            // the arrow picks up its new rotation.
            notifyDataSetChanged();
        }

        private void saveExpandedState(ReadingGroup item, Integer integer) {
            //Set expand state
           MyApp.getDatabase(itemView.getContext()).getCategoryStore().setExpanded(account, item.getKey(), item.isExpanded());
        }

        public void bindGroup(ReadingGroup item, int position) {
            group = item;
            labelView.setText(Html.fromHtml(item.getTitle()));

            if (viewType == 1) {
                if (TextUtils.isEmpty(item.getDescription())) {
                    logoTextView.setVisibility(View.GONE);
                } else {
                    logoTextView.setVisibility(View.VISIBLE);
                    logoTextView.setText(item.getDescription());
                }

                unreadView.setVisibility(Prefs.isShowUnreadCount(itemView.getContext()) ? View.VISIBLE : View.GONE);
                // A zero or negative count shows empty text rather than a number.
                if (item.getUnreadCount() > 0) {
                    unreadView.setText(String.valueOf(item.getUnreadCount()));
                } else {
                    unreadView.setText("");
                }

                if (item.getIconRes() != 0) {
                    // mutate gives this row its own drawable state, so the color filter does not
                    // tint other users of the same resource.
                    Drawable drawable = itemView.getContext().getResources().getDrawable(item.getIconRes()).mutate();
                    drawable.setColorFilter(textColorFilter);
                    logoView.setImageDrawable(drawable);

                    if (item instanceof SubscriptionGroup) {
                        // Subscription rows also ask LogoLoader for a feed logo, passing it the
                        // tinted drawable and the account's logo-source setting.
                        LogoLoader.loadLogo(
                                itemView.getContext(),
                                glideManager,
                                item,
                                drawable,
                                logoView,
                                MainContentAdapter.this.account.useClearbitFirst());
                    }
                }

                if (item.isCategory()) {
                    expandIcon.setVisibility(View.VISIBLE);
                    // The lambda captures the position at bind time, and toggleExpand starts its
                    // scan for children from that position.
                    unreadLayout.setOnClickListener(view -> toggleExpand(position, item, view));
                } else {
                    expandIcon.setVisibility(View.GONE);
                    // Non-categories get an empty listener, so a recycled view does not keep
                    // another row's toggle.
                    unreadLayout.setOnClickListener(view -> {});
                }

                if (item.isHidden() && !item.isExpanded()) {
                    // Collapsed children are hidden and given zero size so they take no space;
                    // every other row gets full width and wrapped height back.
                    itemView.setVisibility(View.GONE);
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // The gap indents only the children that are currently shown.
                leftGapView.setVisibility(item.isHidden() && item.isExpanded() ? View.VISIBLE : View.GONE);

                if (item.isCategory() && item.isExpanded()) {
                    // The arrow is turned a quarter turn while the category is open and reset
                    // otherwise, because recycled views keep their rotation.
                    expandIcon.setRotation(90);
                } else {
                    expandIcon.setRotation(0);
                }
            }
        }
    }
}
