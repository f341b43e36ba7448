package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.util.SwipeToCloseHelper;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.fragment.BaseListFragment;
import allen.town.focus.reader.ui.fragment.CategoryFragment;
import allen.town.focus.reader.ui.fragment.EntriesFragment;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.util.LogoLoader;
import allen.town.focus.reader.util.ReadingGroupStorage;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.Logger;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.flipboard.bottomsheet.BottomSheetLayout;

import java.util.List;

/**
 * Activity for viewing {@link allen.town.focus.reader.ui.reading.ReadingGroup}s.
 */
public class ReadingGroupActivity extends ThemedActivity implements EntriesFragment.EntriesHost {
    public static int requestCode = 1;

    @BindView(R.id.action_sheet)
    BottomSheetLayout actionSheet;
    @BindView(R.id.logo)
    ImageView logo;
    @BindView(R.id.title)
    TextView title;

    private Account account;
    private ReadingGroup readingGroup;
    private boolean fromSubScreens = false;

    /**
     * Searches forward from readingGroup's place in the adapter list for the first later group of
     * the same kind with unread items. Only categories match a CategoryGroup; any other group
     * matches only SubscriptionGroups. Nothing happens if readingGroup is null or not in the list.
     * For example, with [S0, C1, S2 (0 unread), S3 (5 unread)] and current S0, S3 opens.
     */
    public static void openNextGroup(ReadingGroup readingGroup, boolean force, Fragment fragment, Account account, MainContentAdapter adapter) {
        if (readingGroup != null) {
            Logger.debug("current group " + readingGroup);
            ReadingGroup nextReadingGroup = null;
            boolean isCategory;
            List<ReadingGroup> l = adapter.getCurrentItems();
            int i = l.indexOf(readingGroup);
            if (i >= 0) {
                isCategory = readingGroup instanceof CategoryGroup;
                int nextIndex = i + 1;
                Logger.debug("next index " + nextIndex);
                for (int j = nextIndex; j < l.size(); j++) {
                    ReadingGroup candidate = l.get(j);
                    if (((candidate instanceof SubscriptionGroup && !isCategory) || (candidate instanceof CategoryGroup && isCategory)) &&
                            candidate.getUnreadCount() > 0) {
                        Logger.debug("next reading group " + candidate.getTitle());
                        nextReadingGroup = candidate;
                        break;
                    }
                }
            }
            // The match opens only when the preference allows it or the caller forces it.
            if (nextReadingGroup != null && (Prefs.isMarkAllReadActionNext(fragment.getContext()) || force)) {
                ReadingGroupActivity.showGroup(fragment, account, nextReadingGroup);
                Logger.debug("show next reading group");
            }
        }
    }

    /**
     * Mirror of openNextGroup, searching backwards from index i - 1 down to 0. There is no
     * preference check here, so any match opens.
     */
    public static void openPreviousGroup(ReadingGroup readingGroup, Fragment fragment, Account account, MainContentAdapter adapter) {
        if (readingGroup != null) {
            Logger.debug("current group " + readingGroup);
            ReadingGroup previousReadingGroup = null;
            List<ReadingGroup> l = adapter.getCurrentItems();
            int i = l.indexOf(readingGroup);
            boolean isCategory;
            if (i >= 0) {
                isCategory = readingGroup instanceof CategoryGroup;
                int previousIndex = i - 1;
                Logger.debug("previous index " + previousIndex);
                for (int j = previousIndex; j >= 0; j--) {
                    ReadingGroup candidate = l.get(j);
                    if (((candidate instanceof SubscriptionGroup && !isCategory) || (candidate instanceof CategoryGroup && isCategory)) &&
                            candidate.getUnreadCount() > 0) {
                        Logger.debug("previous reading group " + candidate.getTitle());
                        previousReadingGroup = candidate;
                        break;
                    }
                }
            }
            if (previousReadingGroup != null) {
                ReadingGroupActivity.showGroup(fragment, account, previousReadingGroup);
                Logger.debug("show previous reading group");
            }
        }
    }

    public static void showGroup(Fragment fragment, Account account, ReadingGroup readingGroup) {
        startReadingGroup(fragment, account, readingGroup, false);
    }

    /**
     * The group must implement Parcelable or the cast throws. from_sub_screens is true only when
     * launched from a CategoryFragment. The result comes back to the fragment under requestCode.
     */
    public static void startReadingGroup(Fragment fragment, Account account, ReadingGroup readingGroup, boolean invertSubScreen) {
        final Intent intent = new Intent(fragment.getActivity(), ReadingGroupActivity.class);
        intent.putExtra("item", (Parcelable) readingGroup);
        intent.putExtra("account", account);
        intent.putExtra("invert_sub_screen", invertSubScreen);
        intent.putExtra("from_sub_screens", fragment instanceof CategoryFragment);
        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.fake_anim);
    }

    @Override
    public void onAllMarkedRead() {
        // Exit slides right to undo the slide_in_left used when the activity was opened.
        finish();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (actionSheet.isSheetShowing()) {
            // dismiss the bottom sheet first
            actionSheet.dismissSheet();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading_group);

        // An empty title means the group cannot be shown. Storage is saved and the activity closes
        // before any other field or fragment is set up.
        readingGroup = getIntent().getParcelableExtra("item");
        if (TextUtils.isEmpty(readingGroup.getTitle())) {
            Logger.error("found read group may encrypted when we are here");
            ReadingGroupStorage.setLocked(true);
            finish();
            return;
        }
        account = getIntent().getParcelableExtra("account");
        fromSubScreens = getIntent().getBooleanExtra("from_sub_screens", false);

        // logo and title are only touched when the layout has a toolbar.
        if (toolbar != null) {
            Drawable default_logo = getResources().getDrawable(R.drawable.feedly);
            Drawable logo_drawable;
            if (readingGroup.getIconRes() != 0) {
                logo_drawable = getResources().getDrawable(readingGroup.getIconRes());
            } else {
                logo_drawable = default_logo;
            }
            // mutate() keeps the colour filter off other drawables loaded from the same resource.
            logo_drawable = logo_drawable.mutate();
            logo_drawable.setColorFilter(ThemeUtils.getIconColor(this), PorterDuff.Mode.SRC_IN);
            LogoLoader.loadLogo(this, Glide.with(this),
                    readingGroup, logo_drawable, logo, account.useClearbitFirst());
            title.setText(Html.fromHtml(readingGroup.getTitle()));
        }

        // The second argument is the negation of the article-list swipe preference.
        SwipeToCloseHelper.attach(this, !Prefs.isArticleListSwipeEnabled(this));
        StatusBarHelper.apply(this);

        // On recreation the fragment manager restores the existing fragment. Adding another here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            BaseListFragment fragment;
            if (readingGroup instanceof CategoryGroup) {
                // A target of 1 shows entries; any other value shows the category fragment.
                // Inverting maps 1 to 0 and anything else to 1, so a stored 0 with the invert flag
                // opens entries.
                int openTarget = Prefs.getOpenCollectionsTarget(this);
                if (getIntent().getBooleanExtra("invert_sub_screen", false)) {
                    openTarget = openTarget == 1 ? 0 : 1;
                }
                if (openTarget == 1) {
                    fragment = EntriesFragment.newInstance(account, readingGroup, fromSubScreens);
                } else {
                    fragment = CategoryFragment.newInstance(account, (CategoryGroup) readingGroup);
                }
            } else {
                fragment = EntriesFragment.newInstance(account, readingGroup, fromSubScreens);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The group is written back every time the activity leaves the foreground.
        ReadingGroupStorage.serializeReadingGroup(readingGroup, false);
    }
}
