/*
 * Builds and runs the long-press bottom sheets for folders and subscriptions in a reading list.
 * showGroupActions picks the folder sheet or the subscription sheet, and each sheet's item
 * callback routes the tapped menu id to onFolderAction or onSubscriptionAction. Bulk or
 * destructive actions go through a ConfirmDialog that carries the group in its argument Bundle and
 * reports back through onResult with a request code. The result handlers then run database or sync
 * work on the RxJava IO scheduler. The settings sheets reuse views cached on a BaseListFragment
 * and are posted so they open only after the action sheet closes.
 */
package allen.town.focus.reader.ui.action;

import allen.town.focus.reader.EditFilterActivity;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.FeedSubscriber;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus.reader.ui.dialog.ChooseFolderDialog;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.fragment.BaseListFragment;
import allen.town.focus.reader.ui.fragment.RenameFeedFragment;
import allen.town.focus.reader.ui.fragment.RenameFeedUrlFragment;
import allen.town.focus.reader.ui.fragment.RenameFolderFragment;
import allen.town.focus.reader.ui.fragment.SubAISettingsFragment;
import allen.town.focus.reader.ui.fragment.SubSettingsFragment;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;
import allen.town.focus.reader.ui.widget.BottomSheetActions;
import allen.town.focus.reader.util.BundleBuilder;
import allen.town.focus.reader.util.FeatureFlags;
import allen.town.focus.reader.util.UiHelper;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import rx.schedulers.Schedulers;

/**
 * Acts as the ConfirmDialog listener for every confirmation it opens, so all dialog outcomes
 * return through onResult on this instance.
 */
public class ReadingGroupActions implements ConfirmDialog.ResultListener {

    /**
     * Bundle key under which the selected group is parcelled into a dialog's extra args; each
     * result handler reads the group back from this key.
     */
    private static final String ARG_READING_GROUP = "readingGroup";
    /**
     * onResult compares request codes against the literals 0, 1 and 2, so these three constants
     * must keep exactly those values.
     */
    private static final int REQUEST_MARK_READ = 0;
    private static final int REQUEST_UNSUBSCRIBE = 1;
    private static final int REQUEST_DELETE_FOLDER = 2;

    /**
     * Both sheets are built once in the constructor and reused; setData swaps in the current
     * selection on each show.
     */
    private final BottomSheetActions<CategoryGroup> folderActions;
    private final BottomSheetActions<SubscriptionGroup> subscriptionActions;

    private final Account account;
    private final ReaderDatabase database;
    /**
     * Used only to add the system bar's bottom inset to the settings sheets' padding.
     */
    private final SystemBarTintManager tintManager;

    private final Fragment fragment;
    private final FragmentActivity activity;
    private final BottomSheetLayout bottomSheet;

    /**
     * The activity is read from the fragment here, so the fragment must already be attached; a
     * null activity would fail when the tint manager and sheets are built from it.
     */
    public ReadingGroupActions(final Fragment fragment, final BottomSheetLayout bottomSheet, final Account account, final ReaderDatabase database) {
        this.fragment = fragment;
        activity = fragment.getActivity();
        this.bottomSheet = bottomSheet;
        tintManager = new SystemBarTintManager(activity);
        this.account = account;
        this.database = database;
        folderActions = new BottomSheetActions<>(activity, R.menu.sheet_actions_category,
                (menuItemId, selection) -> {
                    // The selection is cast to CategoryGroup; this is valid because
                    // showGroupActions only gives this sheet CategoryGroup data.
                    onFolderAction(fragment, account, bottomSheet, menuItemId, (CategoryGroup) selection);
                },
                menu -> {
                    // Menu setup callback: TTRSS accounts get no rename-folder or delete-folder
                    // item. The null checks let the menu resource leave either item out.
                    if (account.type() == Account.Type.TTRSS) {
                        MenuItem renameItem = menu.findItem(R.id.action_rename_folder);
                        if (renameItem != null) {
                            renameItem.setVisible(false);
                        }
                        MenuItem deleteItem = menu.findItem(R.id.action_delete_folder);
                        if (deleteItem != null) {
                            deleteItem.setVisible(false);
                        }
                    }
                });

        subscriptionActions = new BottomSheetActions<>(activity, R.menu.sheet_actions_subscription,
                (menuItemId, selection) -> {
                    onSubscriptionAction(activity, bottomSheet, menuItemId, (SubscriptionGroup) selection);
                },
                menu -> {
                    // Renaming a feed URL is offered only for LOCALRSS accounts. TTRSS accounts
                    // also lose rename-feed and move-to-folder, so a TTRSS sheet hides all three
                    // items.
                    if (account.type() != Account.Type.LOCALRSS) {
                        MenuItem renameFeedUrlItem = menu.findItem(R.id.action_rename_feed_url);
                        if (renameFeedUrlItem != null) {
                            renameFeedUrlItem.setVisible(false);
                        }
                    }
                    if (account.type() == Account.Type.TTRSS) {
                        MenuItem renameFeedItem = menu.findItem(R.id.action_rename_feed);
                        if (renameFeedItem != null) {
                            renameFeedItem.setVisible(false);
                        }
                        MenuItem folderItem = menu.findItem(R.id.action_folder);
                        if (folderItem != null) {
                            folderItem.setVisible(false);
                        }
                    }
                });
    }


    @Override
    public void onResult(int requestCode, Bundle args) {
        // Request codes other than the three defined ones are ignored.
        if (requestCode == 0) {
            onMarkReadResult(args);
        } else if (requestCode == 1) {
            unsubscribeResult(args);
        } else if (requestCode == 2) {
            deleteFolder(args);
        }
    }


    /**
     * Every branch, including an unrecognised id, ends by dismissing the sheet. Mark-all-read asks
     * for confirmation only when the preference is set; otherwise it marks the folder read at
     * once.
     */
    public void onFolderAction(Fragment fragment, Account account, BottomSheetLayout bottomSheet, int menuItemId, CategoryGroup category) {
        if (menuItemId == R.id.action_mark_all_read) {
            if (Prefs.isConfirmMarkAllRead(fragment.getContext())) {
                confirmMarkAllRead(category);
            } else {
                markGroupRead(category);
            }
        } else if (menuItemId == R.id.action_show_articles) {
            ReadingGroupActivity.startReadingGroup(fragment, account, category, true);
        } else if (menuItemId == R.id.action_rename_folder) {
            // Mixes the field activity with the fragment manager of the fragment passed in as a
            // parameter.
            RenameFolderFragment.show(activity, fragment.getFragmentManager(), category);
        } else if (menuItemId == R.id.action_delete_folder) {
            confirmDeleteFolder(category);
        }
        bottomSheet.dismissSheet();
    }

    /**
     * The activity parameter shadows the field. The rename helpers get the field as their first
     * argument and the parameter's support fragment manager. Like the folder handler, this always
     * dismisses the sheet at the end.
     */
    public void onSubscriptionAction(FragmentActivity activity, BottomSheetLayout bottomSheet, int menuItemId, SubscriptionGroup group) {
        if (menuItemId == R.id.action_mark_all_read) {
            if (Prefs.isConfirmMarkAllRead(activity)) {
                confirmMarkAllRead(group);
            } else {
                markGroupRead(group);
            }
        } else if (menuItemId == R.id.action_rename_feed) {
            RenameFeedFragment.show(this.activity, activity.getSupportFragmentManager(), group.subscription);
        } else if (menuItemId == R.id.action_rename_feed_url) {
            RenameFeedUrlFragment.show(this.activity, activity.getSupportFragmentManager(), group.subscription);
        } else if (menuItemId == R.id.action_unsubscribe) {
            confirmUnsubscribe(group);
        } else if (menuItemId == R.id.action_folder) {
            chooseFolder(group.subscription);
        } else if (menuItemId == R.id.action_open_filter) {
            EditFilterActivity.start(activity, group.subscription.id());
        } else if (menuItemId == R.id.action_settings) {
            // Posted rather than shown directly, because the dismissSheet call below would
            // otherwise run after the settings sheet opens.
            showSubSettingsDelayed(activity.getSupportFragmentManager(), group);
        } else if (menuItemId == R.id.action_ai_settings) {
            showAiSettingsDelayed(activity.getSupportFragmentManager(), group);
        } else if (menuItemId == R.id.action_open_in_browser) {
            // Opens the subscription's website, not its feed URL.
            CustomTabHelper.openUrl(activity, group.subscription.website());
        }
        bottomSheet.dismissSheet();
    }

    /**
     * A ReadingGroup that is neither a CategoryGroup nor a SubscriptionGroup opens no sheet. The
     * show-articles label is refreshed on every show because the preference it depends on can
     * change between shows.
     */
    public void showGroupActions(ReadingGroup group) {
        if (group instanceof CategoryGroup) {
            folderActions.setData((CategoryGroup) group);
            folderActions.setTitle(group.getTitle());
            updateShowArticlesLabel();
            bottomSheet.showWithSheetView(folderActions);
        } else if (group instanceof SubscriptionGroup) {
            subscriptionActions.setData((SubscriptionGroup) group);
            subscriptionActions.setTitle(group.getTitle());
            bottomSheet.showWithSheetView(subscriptionActions);
        }
    }



    /**
     * The inflated settings view is cached in the fragment's footer slot, so the layout is
     * inflated and padded only once per BaseListFragment. When the host is not a BaseListFragment,
     * a new view is inflated on every call.
     */
    private void showSubSettings(FragmentManager fm, SubscriptionGroup group) {
        View found = fragment instanceof BaseListFragment
                ? ((BaseListFragment) fragment).getFooterView()
                : null;

        if (found == null) {
            // Inflate it fresh
            found = View.inflate(activity, R.layout.sub_setting_dialog, null);
            if (fragment instanceof BaseListFragment) {
                ((BaseListFragment) fragment).setFooterView(found);
            }
            // dpToPx rounds to whole pixels, e.g. 8dp at density 2.625 gives 21px; the extra
            // inset from tintManager is added only when FeatureFlags.isSupported() holds.
            int actionBottomPadding = (int) UiHelper.dpToPx(activity, 8.0F);
            if (FeatureFlags.isSupported()) {
                actionBottomPadding += tintManager.getConfig().getPixelInsetBottom();
            }
            found.setPadding(0, 0, 0, actionBottomPadding);
        }

        // findFragmentById must find a SubSettingsFragment here. A null result would throw on the
        // next line when the group is bound.
        SubSettingsFragment subSettings = (SubSettingsFragment) fm.findFragmentById(R.id.sub_settings_fragment);
        subSettings.setSubscriptionGroup(group);
        bottomSheet.showWithSheetView(found);
    }

    private void showSubSettingsDelayed(final FragmentManager fm, final SubscriptionGroup group) {
        // A zero delay still posts to the message queue, so showSubSettings runs only after
        // onSubscriptionAction has returned, which means after its closing bottomSheet.dismissSheet() call.
        bottomSheet.postDelayed(() -> showSubSettings(fm, group), 0L);
    }

    /**
     * Same flow as showSubSettings, but it caches in the header slot. That lets the regular and AI
     * settings views stay cached side by side on one fragment.
     */
    private void showAiSettings(FragmentManager fm, SubscriptionGroup group) {
        View found = fragment instanceof BaseListFragment
                ? ((BaseListFragment) fragment).getHeaderView()
                : null;

        if (found == null) {
            // Inflate it fresh
            found = View.inflate(activity, R.layout.sub_ai_setting_dialog, null);
            if (fragment instanceof BaseListFragment) {
                ((BaseListFragment) fragment).setHeaderView(found);
            }
            // Same bottom padding as the regular settings view: 8dp in pixels, plus the system bar
            // inset when FeatureFlags.isSupported() holds.
            int actionBottomPadding = (int) UiHelper.dpToPx(activity, 8.0F);
            if (FeatureFlags.isSupported()) {
                actionBottomPadding += tintManager.getConfig().getPixelInsetBottom();
            }
            found.setPadding(0, 0, 0, actionBottomPadding);
        }

        // This lookup needs a SubAISettingsFragment registered in fm under this id; otherwise the
        // next line throws.
        SubAISettingsFragment subSettings = (SubAISettingsFragment) fm.findFragmentById(R.id.sub_ai_settings_fragment);
        subSettings.bindSubscription(group);
        // Gives the fragment the sheet that is about to show the view.
        subSettings.setBottomSheet(bottomSheet);
        bottomSheet.showWithSheetView(found);
    }

    private void showAiSettingsDelayed(final FragmentManager fm, final SubscriptionGroup group) {
        // Posted for the same reason as showSubSettingsDelayed: the AI sheet is built only after
        // bottomSheet.dismissSheet() at the end of onSubscriptionAction.
        bottomSheet.postDelayed(() -> showAiSettings(fm, group), 0L);
    }

    private void chooseFolder(Subscription subscription) {
        // Folder choice for this subscription is handled entirely by ChooseFolderDialog.
        ChooseFolderDialog.showFolderDialog(activity.getSupportFragmentManager(), subscription);
    }

    private void confirmUnsubscribe(SubscriptionGroup group) {
        // The group travels inside the dialog's args, so unsubscribeResult gets it back from the
        // Bundle instead of from a field on this object.
        new ConfirmDialog.Builder(REQUEST_UNSUBSCRIBE,
                activity.getString(R.string.confirm_unsubscibe, group.getTitle()))
                .setConfirmText(activity.getString(R.string.unsubscribe))
                .setAdditionalArgs(BundleBuilder.create()
                        .addParcelable(ARG_READING_GROUP, group)
                        .getBundle())
                .setListener(this)
                .build()
                .show(activity.getSupportFragmentManager(), null);
    }

    private void unsubscribeResult(Bundle args) {
        SubscriptionGroup group = (SubscriptionGroup) args.getParcelable(ARG_READING_GROUP);
        // A missing or null group in the returned args makes the confirmation a no-op.
        if (group != null) {
            // The unsubscribe observable runs on the IO scheduler; its completion is not observed
            // here.
            FeedSubscriber.unsubscribe(group.subscription, database, SyncService.forAccount(activity, account.id()))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    private void confirmMarkAllRead(ReadingGroup group) {
        // Used for both folder and subscription groups. The group's title becomes the dialog
        // title, and the group itself is parcelled for onMarkReadResult.
        new ConfirmDialog.Builder(REQUEST_MARK_READ,
                activity.getString(R.string.confirm_mark_all_read))
                .setTitle(group.getTitle())
                .setConfirmText(activity.getString(R.string.mark_all_as_read))
                .setCancelText(activity.getString(R.string.cancel))
                .setAdditionalArgs(BundleBuilder.create()
                        .addParcelable(ARG_READING_GROUP, group)
                        .getBundle())
                .setListener(this)
                .build()
                .show(activity.getSupportFragmentManager(), null);
    }

    private void onMarkReadResult(Bundle args) {
        ReadingGroup group = (ReadingGroup) args.getParcelable(ARG_READING_GROUP);
        if (group != null) {
            markGroupRead(group);
        }
    }

    /**
     * Shared by the direct path (confirmation preference off) and the confirmed path through
     * onMarkReadResult. Marking runs on the IO scheduler against this account's database and sync
     * service.
     */
    private void markGroupRead(ReadingGroup group) {
        ArticleMarker.markReadingGroupAsRead(group, database, account,
                SyncService.forAccount(activity, account.id()))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void confirmDeleteFolder(ReadingGroup category) {
        // The confirmation appears only when isPurchase(activity, true) returns true; otherwise
        // nothing is shown from here.
        if (MyApp.getInstance().isPurchase(activity, true)) {
            new ConfirmDialog.Builder(REQUEST_DELETE_FOLDER,
                    activity.getString(R.string.confirm_delete_folder, category.getTitle()))
                    .setTitle(activity.getString(R.string.delete_folder))
                    .setAdditionalArgs(BundleBuilder.create()
                            .addParcelable(ARG_READING_GROUP, category)
                            .getBundle())
                    .setListener(this)
                    .build()
                    .show(activity.getSupportFragmentManager(), null);
        }
    }

    private void deleteFolder(Bundle args) {
        // The purchase check is repeated when the confirmation returns, so deletion also depends
        // on it at that moment.
        if (MyApp.getInstance().isPurchase(activity, true)) {
            CategoryGroup group = (CategoryGroup) args.getParcelable(ARG_READING_GROUP);
            if (group != null) {
                // Deletion is delegated to this account's SyncService with the folder group as it
                // was parcelled into the dialog.
                SyncService.forAccount(activity, account.id()).deleteFolder(group);
            }
        }
    }

    /**
     * Relabels the show-articles row of the folder sheet from the open-collections preference. A
     * value of 1 shows the "show subscriptions" text, and any other value, such as 0, shows "show
     * articles".
     */
    private void updateShowArticlesLabel() {
        View v = folderActions.findViewById(R.id.action_show_articles);
        TextView label = (TextView) v.findViewById(R.id.bottom_sheet_action_label);
        label.setText(Prefs.getOpenCollectionsTarget(activity) == 1
                ? R.string.show_subscriptions : R.string.show_articles);
    }
}
