/*
 * Drives, from HomeActivity, the long-press action sheets for the folder "News" (which holds
 * Alpha) and the feed "Beta" of a local account. act() long-presses a home row and taps one action
 * in the single BottomSheetActions. dialog() finds the dialog fragment that opens as a result, and
 * press() or confirm() taps its buttons. Each test checks the effect both on the home list
 * (homeTitles, homeCount) and in the database, through the fixture and MyApp's category and entry
 * stores. Actions that need pro are first tried unpaid, which must start PurchaseActivity and
 * change nothing, and are then repeated after withPro(). serveBeta rewrites Beta's feed with newer
 * entries and syncs, so the filter test can check what each sync lets in.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.restore;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.reading.ReadingFixture.entries;
import static allen.town.focus.reader.ui.reading.ReadingFixture.findAll;
import static allen.town.focus.reader.ui.reading.ReadingFixture.waitListed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.EditFilterActivity;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedConfig;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.PurchaseActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.dialog.ChooseFolderDialog;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.fragment.CategoryFragment;
import allen.town.focus.reader.ui.fragment.EntriesFragment;
import allen.town.focus.reader.ui.fragment.RenameFeedFragment;
import allen.town.focus.reader.ui.fragment.RenameFeedUrlFragment;
import allen.town.focus.reader.ui.fragment.RenameFolderFragment;
import allen.town.focus.reader.ui.fragment.SubAISettingsFragment;
import allen.town.focus.reader.ui.fragment.SubSettingsFragment;
import allen.town.focus.reader.ui.widget.BottomSheetActions;
import allen.town.focus_common.util.AppPreferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The folder and feed action sheets (ReadingGroupActions) opened by a long-press on home. */
@RunWith(RobolectricTestRunner.class)
public class GroupActionsTest {

    @Rule
    public final ReadingFixture f = new ReadingFixture();
    private HomeActivity home;
    /**
     * Counts the entries serveBeta has added during one test, so each new entry gets a timestamp
     * one minute later than the one before.
     */
    private int served;

    @Before
    public void homeOfALocalAccountWithTwoSyncedFeeds() {
        home = launch(HomeActivity.class);
        // Waits until both the folder row and the feed row are listed, because act() can only
        // press rows that exist.
        assertTrue(waitFor(30, () -> homeTitles().contains("News") && homeTitles().contains("Beta")));
        // Consumes the activity start left over from the launch, so later nextStartedActivity
        // calls return only what each test starts.
        nextStartedActivity();
    }

    @Test
    public void folderSheetShowsArticlesRenamesDeletesAndMarksRead() {
        // folders open as sub-screens here, so "show articles" opens the folder's entries
        act("News", R.id.action_show_articles);
        Intent articles = nextStartedActivity();
        // Because folders open as sub-screens, "show articles" sends invert_sub_screen=true, and
        // the folder then opens on its entries rather than its feeds.
        assertTrue(articles.getBooleanExtra("invert_sub_screen", false));
        ReadingGroupActivity folder = launch(ReadingGroupActivity.class, articles);
        assertTrue(onMain(() -> folder.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EntriesFragment));
        waitListed(folder, List.of("Alpha one", "Alpha two", "Alpha three"));

        // rename and delete need pro: an unpaid user gets the purchase screen
        act("News", R.id.action_rename_folder);
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // No rename dialog may be added for an unpaid user, and no confirm dialog in the delete
        // case below.
        assertNull(dialog(home, RenameFolderFragment.class));
        act("News", R.id.action_delete_folder);
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(dialog(home, ConfirmDialog.class));

        withPro();
        act("News", R.id.action_rename_folder);
        RenameFolderFragment rename = dialog(home, RenameFolderFragment.class);
        // The rename dialog starts with the current name filled in.
        assertEquals("News", onMain(() -> rename.getEdit().getText().toString()));
        onMain(() -> rename.getEdit().setText("World"));
        press(rename, DialogInterface.BUTTON_NEGATIVE);
        // state() is the failure message, so a timeout prints the whole home list and the stored
        // data.
        assertTrue(state(), waitFor(30, () -> homeTitles().contains("World") && !homeTitles().contains("News")));

        // mark all read asks first (the default); then the folder has nothing unread and leaves the list
        act("World", R.id.action_mark_all_read);
        // Nothing is marked read yet, because marking all read waits for the confirm dialog.
        assertEquals(0, f.count("unread = 0"));
        confirm(home);
        // After confirming, all three Alpha entries are read, and the folder leaves the list
        // because read items are hidden.
        assertTrue(state(), waitFor(30, () -> f.count("unread = 0") == 3 && !homeTitles().contains("World")));
        assertEquals(3, f.count("unread = 0 AND subscription_id = ?", f.subscription("Alpha").id()));

        // Showing read articles brings the fully read folder back, so it can be long-pressed for
        // deletion.
        onMain(() -> home.findViewById(R.id.action_switch_read_articles).performClick());
        act("World", R.id.action_delete_folder);
        confirm(home);
        assertTrue(state(), waitFor(30, () -> !homeTitles().contains("World")));
        assertTrue(MyApp.getDatabase(app()).getCategoryStore().getCategories(f.account).isEmpty());
        // Deleting the folder removes the category but keeps both feeds.
        assertEquals(2, f.subscriptions().size());
    }

    @Test
    public void feedSheetMarksReadRenamesChangesTheUrlAndUnsubscribes() {
        // read feeds stay listed
        onMain(() -> home.findViewById(R.id.action_switch_read_articles).performClick());
        // With confirmation turned off, marking all read runs at once and no dialog has to be
        // pressed.
        ReadingFixture.setPref(R.string.pref_confirm_mark_all_read_key, false);
        act("Beta", R.id.action_mark_all_read);
        // Beta's two entries are read, and the row is still listed with 0 because read items are
        // shown.
        assertTrue(state(), waitFor(30, () -> f.count("unread = 0") == 2 && homeCount("Beta") == 0));
        assertEquals(2, f.count("unread = 0 AND subscription_id = ?", f.subscription("Beta").id()));

        act("Beta", R.id.action_rename_feed);
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        withPro();
        act("Beta", R.id.action_rename_feed);
        RenameFeedFragment rename = dialog(home, RenameFeedFragment.class);
        onMain(() -> rename.getEdit().setText("Beta news"));
        press(rename, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(state(), waitFor(30, () -> homeTitles().contains("Beta news")));

        // a local feed's URL can change: the next sync reads the new address
        f.server.put("/moved.xml", "application/rss+xml", f.rss("Beta", "/beta", ReadingFixture.item("Beta moved", "/b3", f.now - 30 * 60_000L)));
        act("Beta news", R.id.action_rename_feed_url);
        RenameFeedUrlFragment url = dialog(home, RenameFeedUrlFragment.class);
        // The URL dialog starts with the feed's current address.
        assertEquals(f.server.url("/beta.xml"), onMain(() -> url.getEdit().getText().toString()));
        onMain(() -> url.getEdit().setText(f.server.url("/moved.xml")));
        press(url, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(30, () -> f.server.url("/moved.xml").equals(f.subscription("Beta news").feedUrl())));
        f.sync();
        // Exactly one "Beta moved" entry after the sync shows that the new address was read.
        assertEquals(1, f.count("title = 'Beta moved'"));

        act("Beta news", R.id.action_unsubscribe);
        // Unsubscribing also waits for confirmation: both feeds are still there before it.
        assertEquals(2, f.subscriptions().size());
        confirm(home);
        assertTrue(waitFor(30, () -> !homeTitles().contains("Beta news")));
        assertEquals(1, f.subscriptions().size());
        // No entry is left pointing at a removed subscription.
        assertEquals(0, f.count("subscription_id NOT IN (SELECT id FROM subscription)"));
    }

    @Test
    public void chooseFolderMovesTheFeedAndANewFolderNeedsPro() {
        act("Beta", R.id.action_folder);
        ChooseFolderDialog choose = dialog(home, ChooseFolderDialog.class);
        // The list holds one row, the folder "News". The check waits for the adapter, because the
        // rows may not be there when the dialog first shows.
        assertTrue(waitFor(30, () -> choose.getListView().getAdapter() != null && choose.getListView().getChildCount() == 1));
        onMain(() -> choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        // News now counts 5 unread: Alpha's 3 plus Beta's 2 moved into it.
        assertTrue(state(), waitFor(30, () -> homeCount("News") == 5));
        assertEquals(List.of("News"), folderLabels("Beta"));

        // a new folder name needs pro: unpaid, nothing is saved
        act("Beta", R.id.action_folder);
        ChooseFolderDialog again = dialog(home, ChooseFolderDialog.class);
        // Without pro, typing a new folder name and pressing OK opens the purchase screen and
        // leaves the feed only in News.
        assertTrue(waitFor(30, () -> again.getListView().getChildCount() == 1));
        onMain(() -> again.getNewFolderInput().setText("Later"));
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("News"), folderLabels("Beta"));

        withPro();
        act("Beta", R.id.action_folder);
        ChooseFolderDialog third = dialog(home, ChooseFolderDialog.class);
        assertTrue(waitFor(30, () -> third.getListView().getChildCount() == 1));
        onMain(() -> third.getListView().performItemClick(third.getListView().getChildAt(0), 0, 0));
        onMain(() -> third.getNewFolderInput().setText("Later"));
        press(third, DialogInterface.BUTTON_POSITIVE);
        // With pro, the row click and the new name "Later" leave Beta only in Later, which lists
        // Beta's 2 unread entries.
        assertTrue(waitFor(30, () -> homeTitles().contains("Later") && homeCount("Later") == 2));
        assertEquals(List.of("Later"), folderLabels("Beta"));
    }

    @Test
    public void aFolderChoiceOpenWhenHomeIsRebuiltStillMovesTheFeed() {
        act("Beta", R.id.action_folder);
        // restore() rebuilds the home activity while the dialog is open. The dialog is then looked
        // up on the rebuilt activity, and its choice must still be applied.
        HomeActivity rebuilt = restore(home);
        ChooseFolderDialog choose = dialog(rebuilt, ChooseFolderDialog.class);
        assertTrue(waitFor(30, () -> choose.getListView().getAdapter() != null && choose.getListView().getChildCount() == 1));
        onMain(() -> choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0));
        press(choose, DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(30, () -> folderLabels("Beta").equals(List.of("News"))));
    }

    @Test
    public void keywordFilterKeepsOrRemovesWhatTheNextSyncBrings() {
        act("Beta", R.id.action_open_filter);
        Intent intent = nextStartedActivity();
        // The filter screen gets the feed's subscription id as the feed_id extra.
        assertEquals(f.subscription("Beta").id(), intent.getStringExtra("feed_id"));
        EditFilterActivity filter = launch(EditFilterActivity.class, intent);

        // adding a keyword needs pro
        onMain(() -> ((CompoundButton) filter.findViewById(R.id.keep_radio)).setChecked(true));
        onMain(() -> ((EditText) filter.findViewById(R.id.filter_edit)).setText("three"));
        onMain(() -> filter.findViewById(R.id.add_filter_button).performClick());
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The unpaid attempt adds no chip.
        assertEquals(List.of(), chips(filter));

        withPro();
        addKeyword(filter, "three");
        addKeyword(filter, "four");
        // Chips are listed newest first, so the first close icon below removes "four".
        assertEquals(List.of("four", "three"), chips(filter));
        onMain(() -> findAll(filter.findViewById(R.id.filter_chips), Chip.class).get(0).performCloseIconClick());
        run(200);
        assertEquals(List.of("three"), chips(filter));
        FeedConfig config = config("Beta");
        // The remaining keyword saves the filter as enabled with the type set by the keep radio.
        assertTrue(config.getFilterEnabled());
        assertEquals(1, config.filterEnabledType);

        // keep: only what matches comes in
        serveBeta("Beta three", "Beta four");
        // Keep mode: of the two new entries only "Beta three" matches, so "Beta four" stays out,
        // while the older Beta one and two remain.
        waitListed(f.open(ReadingGroup.newSubscription(f.subscription("Beta"))), List.of("Beta three", "Beta one", "Beta two"));

        // remove: what matches stays out (the keep keyword is not a remove keyword)
        onMain(() -> ((CompoundButton) filter.findViewById(R.id.filter_radio)).setChecked(true));
        run(200);
        // Switching to remove mode shows an empty chip list, because keep keywords are not listed
        // there.
        assertEquals(List.of(), chips(filter));
        addKeyword(filter, "five");
        serveBeta("Beta five", "Beta six");
        assertEquals(0, f.count("title = 'Beta five'"));
        // Remove mode: "Beta five" matches and is dropped, while "Beta six" comes in.
        assertEquals(1, f.count("title = 'Beta six'"));

        // switched off, nothing is filtered
        onMain(() -> filter.findViewById(R.id.filter_cb).performClick());
        run(200);
        assertFalse(config("Beta").getFilterEnabled());
        serveBeta("Beta seven five");
        // With the filter switched off, an entry containing the remove keyword "five" is stored
        // anyway.
        assertEquals(1, f.count("title = 'Beta seven five'"));
    }

    @Test
    public void feedAndAiSettingsAreSavedAndTheWebsiteOpens() {
        act("Beta", R.id.action_settings);
        // The settings sheet is a fragment found by its container id, and its views are read from
        // getView().
        SubSettingsFragment settings = onMain(() -> (SubSettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.sub_settings_fragment));
        View sheet = settings.getView();
        assertEquals("Beta", onMain(() -> ((android.widget.TextView) sheet.findViewById(R.id.title)).getText().toString()));
        assertEquals(View.VISIBLE, (int) onMain(() -> sheet.findViewById(R.id.bottom_sheet_action_suspend_sync_l).getVisibility()));
        onMain(() -> sheet.findViewById(R.id.bottom_sheet_action_open_direct_browser_l).performClick());
        assertTrue(waitFor(30, () -> ((SwitchCompat) sheet.findViewById(R.id.bottom_sheet_action_open_direct_browser)).isChecked()));
        onMain(() -> sheet.findViewById(R.id.bottom_sheet_action_show_new_notify_l).performClick());
        onMain(() -> sheet.findViewById(R.id.bottom_sheet_action_suspend_sync_l).performClick());
        // Tapping each row turns on its switch, and all three values must then be saved in Beta's
        // FeedConfig.
        assertTrue(waitFor(30, () -> config("Beta").getShowNewNotify() && config("Beta").getSuspendSync() && config("Beta").getOpenInBrowser()));
        // full text needs pro: unpaid, the switch stays off
        onMain(() -> sheet.findViewById(R.id.bottom_sheet_action_get_fulltext_l).performClick());
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        run(200);
        // run(200) gives any save time to happen before the check that full text is still off.
        assertFalse(config("Beta").getGetFullText());

        act("Beta", R.id.action_ai_settings);
        SubAISettingsFragment ai = onMain(() -> (SubAISettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.sub_ai_settings_fragment));
        View aiSheet = ai.getView();
        // Before anything is saved, the prompt field shows the default summarization prompt.
        assertEquals(app().getString(R.string.summarization_prompt), onMain(() -> ((EditText) aiSheet.findViewById(R.id.prompt_text)).getText().toString()));
        onMain(() -> aiSheet.findViewById(R.id.bottom_sheet_action_get_ai_text_l).performClick());
        onMain(() -> ((EditText) aiSheet.findViewById(R.id.bottom_sheet_action_gpt_model_name)).setText("model-x"));
        onMain(() -> ((EditText) aiSheet.findViewById(R.id.prompt_text)).setText("In one line:"));
        onMain(() -> aiSheet.findViewById(R.id.save).performClick());
        run(200);
        FeedConfig saved = config("Beta");
        assertTrue(saved.getAutoGetAIText());
        assertEquals("model-x", saved.getAiConfig().modelName);
        assertEquals("In one line:", saved.getAiConfig().promptStr);
        // the saved values come back when the sheet opens again
        act("Beta", R.id.action_ai_settings);
        // Reopening the AI sheet must load the saved prompt and the enabled switch back into the
        // same views.
        assertTrue(waitFor(30, () -> ((EditText) aiSheet.findViewById(R.id.prompt_text)).getText().toString().equals("In one line:")
                && ((SwitchCompat) aiSheet.findViewById(R.id.bottom_sheet_action_get_ai_text)).isChecked()));

        act("Beta", R.id.action_open_in_browser);
        Intent website = nextStartedActivity();
        // "Open in browser" opens the site link from Beta's feed (/beta), not the feed URL.
        assertEquals(f.server.url("/beta"), website.getDataString());
    }

    // ---- helpers

    private String state() {
        // Builds a failure message: each home row as title=count, with "h" added for hidden rows,
        // followed by the read count and every feed with its folder labels.
        StringBuilder sb = new StringBuilder("home: ");
        for (ReadingGroup g : homeAdapter().getCurrentItems()) {
            sb.append(g.getTitle()).append('=').append(g.getUnreadCount()).append(g.isHidden() ? "h" : "").append(", ");
        }
        sb.append(" read=").append(f.count("unread = 0")).append(" subs=").append(f.subscriptions());
        for (allen.town.focus.reader.data.Subscription s : f.subscriptions()) sb.append(s.title()).append(folderLabels(s.title())).append(';');
        return sb.toString();
    }

    private void withPro() {
        // the hour of pro a rewarded ad gives (MainFragment's gift): no ad arrives here
        AppPreferences.setRewardTime(System.currentTimeMillis());
    }

    private List<String> homeTitles() {
        List<String> titles = new ArrayList<>();
        for (ReadingGroup group : homeAdapter().getCurrentItems()) {
            titles.add(group.getTitle());
        }
        return titles;
    }

    /**
     * Only visible rows count. The method returns -1 when the title is missing or hidden, so that
     * case never matches an expected unread count such as 0.
     */
    private long homeCount(String title) {
        for (ReadingGroup group : homeAdapter().getCurrentItems()) {
            if (group.getTitle().equals(title) && !group.isHidden()) {
                return group.getUnreadCount();
            }
        }
        return -1;
    }

    private MainContentAdapter homeAdapter() {
        return (MainContentAdapter) ((RecyclerView) home.findViewById(R.id.account_content_list)).getAdapter();
    }

    /** Long-presses the group's home row and taps the action in the sheet that comes up. */
    private void act(String title, int action) {
        // Retried inside waitFor: scrolling to the row lets a view holder be created, and the
        // lambda returns false until a holder exists and its long click is handled.
        assertTrue(waitFor(30, () -> {
            RecyclerView list = home.findViewById(R.id.account_content_list);
            List<ReadingGroup> groups = homeAdapter().getCurrentItems();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getTitle().equals(title) && !groups.get(i).isHidden()) {
                    list.scrollToPosition(i);
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        return holder.itemView.performLongClick();
                    }
                }
            }
            return false;
        }));
        run(100);
        List<BottomSheetActions> sheets = onMain(() -> findAll(home.getWindow().getDecorView(), BottomSheetActions.class));
        // Exactly one action sheet must be on screen. A stale sheet from an earlier act() would
        // fail here instead of tapping the wrong one.
        assertEquals(1, sheets.size());
        onMain(() -> sheets.get(0).findViewById(action).performClick());
        // run(300) lets the action's dialog, screen or update appear before the caller inspects
        // it.
        run(300);
    }

    /**
     * Returns the first added fragment of the given type, or null when there is none, which is how
     * the tests check that a dialog did not open.
     */
    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        return onMain(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isAdded()) {
                    return type.cast(fragment);
                }
            }
            return null;
        });
    }

    private static void press(DialogFragment dialog, int button) {
        // Casts to the AndroidX AlertDialog to reach its buttons, then waits 300 so the button's
        // effect can take place.
        onMain(() -> ((AlertDialog) dialog.getDialog()).getButton(button).performClick());
        run(300);
    }

    private static void confirm(FragmentActivity activity) {
        // Taps the positive button of the open ConfirmDialog on the given activity.
        press(dialog(activity, ConfirmDialog.class), DialogInterface.BUTTON_POSITIVE);
    }

    /** The labels of the folders the feed is in (the link rows carry only the folder ids). */
    private List<String> folderLabels(String feed) {
        List<String> labels = new ArrayList<>();
        // getCategoriesForSubscription gives the folder links for the feed. Each link's id is
        // matched against all of the account's categories to get its label, and the labels follow
        // the order of the links.
        for (Category link : MyApp.getDatabase(app()).getCategoryStore().getCategoriesForSubscription(f.account, f.subscription(feed).id())) {
            for (Category folder : MyApp.getDatabase(app()).getCategoryStore().getCategories(f.account)) {
                if (folder.id().equals(link.id())) {
                    labels.add(folder.label());
                }
            }
        }
        return labels;
    }

    private FeedConfig config(String feed) {
        // toBlocking().first() waits for the first value the store emits and returns it, so the
        // config is read at the moment of the call.
        return MyApp.getDatabase(app()).getEntryStore().observeFeedConfig(f.account, f.subscription(feed).id()).toBlocking().first();
    }

    private static void addKeyword(EditFilterActivity filter, String keyword) {
        onMain(() -> ((EditText) filter.findViewById(R.id.filter_edit)).setText(keyword));
        onMain(() -> filter.findViewById(R.id.add_filter_button).performClick());
        // run(200) lets the new chip be added before the next keyword or check.
        run(200);
    }

    private static List<String> chips(Activity activity) {
        return onMain(() -> {
            List<String> texts = new ArrayList<>();
            // The chip texts come back in view order, which is what the order assertions rely on.
            for (Chip chip : findAll(activity.findViewById(R.id.filter_chips), Chip.class)) {
                texts.add(chip.getText().toString());
            }
            return texts;
        });
    }

    /** Beta's feed now also holds these entries (newer than the last sync), then the account syncs. */
    private void serveBeta(String... titles) {
        // Two extra slots keep the older Beta one and Beta two in the feed after the new titles.
        String[] items = new String[titles.length + 2];
        for (int i = 0; i < titles.length; i++) {
            // each newer than the last sync's newest (the feed's cutoff), all older than now
            items[i] = ReadingFixture.item(titles[i], "/n" + titles[i].hashCode(), f.now - 30 * 60_000L + (++served) * 60_000L);
        }
        items[titles.length] = ReadingFixture.item("Beta one", "/b1", f.now - 2 * FeedServer.HOUR);
        items[titles.length + 1] = ReadingFixture.item("Beta two", "/b2", f.now - 2 * FeedServer.DAY);
        f.server.put("/beta.xml", "application/rss+xml", f.rss("Beta", "/beta", items));
        // Syncing right away means the caller can check the database as soon as this method
        // returns.
        f.sync();
    }
}
