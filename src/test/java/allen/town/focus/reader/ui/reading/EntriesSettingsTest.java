/*
 * Tests the entries settings sheet that the list's more action opens in ReadingGroupActivity.
 * Preferences are driven as a user would: tap clicks a row, and choose also picks a value in the
 * list preference's dialog. Each test then checks the stored value and how the list redraws,
 * covering thumbnails, order, grouping by feed and summary lines. A second test covers
 * use-as-home, filter-all and the pro-only duplicate removal for an unpaid user. A third sets a
 * reward time and checks that a title repeated by another feed is marked read after the next sync.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.localRss.FeedServer.DAY;
import static allen.town.focus.reader.api.localRss.FeedServer.HOUR;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.reading.ReadingFixture.entries;
import static allen.town.focus.reader.ui.reading.ReadingFixture.firstRow;
import static allen.town.focus.reader.ui.reading.ReadingFixture.headers;
import static allen.town.focus.reader.ui.reading.ReadingFixture.item;
import static allen.town.focus.reader.ui.reading.ReadingFixture.waitListed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.EditFilterActivity;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.PurchaseActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.fragment.EntriesSettingsFragment;
import allen.town.focus_common.util.AppPreferences;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The entries settings sheet (EntriesSettingsFragment) opened from the list's "more" button. */
@RunWith(RobolectricTestRunner.class)
public class EntriesSettingsTest {

    /**
     * The five fixture entries in their default newest-first order; the ascending order checked
     * later is exactly this list reversed.
     */
    private static final List<String> ALL = List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three");

    @Rule
    public final ReadingFixture f = new ReadingFixture();

    @Test
    public void eachDisplayChoiceRedrawsTheList() {
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(all, ALL);
        EntriesSettingsFragment settings = openSheet(all);
        // Thumbnails start at small, the default this test relies on before switching to none.
        assertEquals("small", onMain(() -> ((ListPreference) pref(settings, R.string.pref_thumbnails_key)).getValue()));

        choose(settings, R.string.pref_thumbnails_key, "none");
        // The view type is stored per group and account, so it is looked up with a new All group
        // of the same count and the fixture's account id.
        assertEquals("none", MyApp.getPrefs(app()).viewTypePreference.getViewTypeName(ReadingGroup.newAll(app(), 5), f.account.id()));
        // With none, the row has no thumbnail view at all, so findViewById returns null rather
        // than a hidden view.
        assertTrue(waitFor(30, () -> firstRow(all) != null && firstRow(all).findViewById(R.id.thumbnail) == null));

        choose(settings, R.string.pref_articles_order_key, "asc");
        waitListed(all, List.of("Alpha three", "Beta two", "Alpha two", "Beta one", "Alpha one"));

        // Grouping by feed keeps the ascending order inside each feed, so Alpha three, two, one
        // come before Beta two, one, with one header for each feed.
        choose(settings, R.string.pref_show_article_group_by_key, "feed");
        waitListed(all, List.of("Alpha three", "Alpha two", "Alpha one", "Beta two", "Beta one"));
        assertEquals(List.of("Alpha", "Beta"), headers(all));

        // The first tap hides summaries (GONE); the second shows them again before the line count
        // is set.
        tap(settings, R.string.pref_show_article_summary_key);
        assertTrue(waitFor(30, () -> firstRow(all).findViewById(R.id.summary).getVisibility() == View.GONE));
        tap(settings, R.string.pref_show_article_summary_key);
        choose(settings, R.string.pref_show_article_summary_lines_key, "5");
        // The preference's summary shows the chosen count, and each row's summary view takes it as
        // its maxLines.
        assertEquals("5", onMain(() -> pref(settings, R.string.pref_show_article_summary_lines_key).getSummary().toString()));
        assertTrue(waitFor(30, () -> {
            TextView summary = firstRow(all).findViewById(R.id.summary);
            return summary.getVisibility() == View.VISIBLE && summary.getMaxLines() == 5;
        }));
    }

    @Test
    public void homePageFilterAllAndDuplicatesBehindThePro() {
        ReadingGroupActivity unread = f.open(ReadingGroup.newUnread(app(), 5));
        waitListed(unread, ALL);
        EntriesSettingsFragment settings = openSheet(unread);

        // use as home page: the next home screen opens this group
        tap(settings, R.string.pref_as_home_key);
        // Marking the Unread group as home stores ALL as the start page id.
        assertEquals("ALL", MyApp.getPrefs(app()).startPageId.getValue());
        // Drops the intent the tap queued, so the next read returns the one HomeActivity starts.
        nextStartedActivity();
        launch(HomeActivity.class);
        Intent opened = nextStartedActivity();
        // Home opens the Unread group, which it passes as the parcelable extra item.
        assertTrue(((ReadingGroup) opened.getParcelableExtra("item")) instanceof UnreadGroup);
        EntriesSettingsFragment again = openSheet(launch(ReadingGroupActivity.class, opened));
        // The reopened sheet shows the box checked; unchecking it resets the stored start page id
        // to empty.
        assertTrue(onMain(() -> ((CheckBoxPreference) pref(again, R.string.pref_as_home_key)).isChecked()));
        tap(again, R.string.pref_as_home_key);
        assertEquals("", MyApp.getPrefs(app()).startPageId.getValue());

        // filter all opens the keyword filter for every feed
        tap(settings, R.string.filter_all);
        Intent filter = nextStartedActivity();
        assertEquals(EditFilterActivity.class.getName(), filter.getComponent().getClassName());
        // No feed_id extra means the filter is edited for every feed.
        assertNull(filter.getStringExtra("feed_id"));

        // removing duplicates needs pro: an unpaid user gets the purchase screen and the choice is not kept
        choose(settings, R.string.pref_remove_duplicate_key, "title");
        assertEquals(PurchaseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Without pro the purchase screen starts, and the choice reverts to never both in the
        // preference widget and in the default shared preferences.
        assertEquals("never", onMain(() -> ((ListPreference) pref(settings, R.string.pref_remove_duplicate_key)).getValue()));
        assertEquals("never", PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.pref_remove_duplicate_key), "never"));

        // a feed's sheet has no filter-all
        ReadingGroupActivity beta = f.open(ReadingGroup.newSubscription(f.subscription("Beta")));
        waitListed(beta, List.of("Beta one", "Beta two"));
        // filter_all is hidden, not removed, on a single feed's sheet.
        assertFalse(onMain(() -> pref(openSheet(beta), R.string.filter_all).isVisible()));
    }

    @Test
    public void withProSameTitleLeavesTheFirstCopyUnreadAfterTheNextSync() {
        // Setting the reward time to now gives this test pro, as ArticleFixture.withPro does.
        AppPreferences.setRewardTime(System.currentTimeMillis());
        ReadingGroupActivity unread = f.open(ReadingGroup.newUnread(app(), 5));
        waitListed(unread, ALL);
        choose(openSheet(unread), R.string.pref_remove_duplicate_key, "title");

        // Beta brings an item titled as one of Alpha's
        f.server.put("/beta.xml", "application/rss+xml", f.rss("Beta", "/beta", item("Alpha one", "/b3", f.now - 60_000),
                item("Beta one", "/b1", f.now - 2 * HOUR), item("Beta two", "/b2", f.now - 2 * DAY)));
        f.sync();
        // Both copies are stored, but only Beta's newer one is marked read. Alpha's first copy
        // stays unread, which keeps the Unread list identical to ALL.
        assertEquals(2, f.count("title = ?", "Alpha one"));
        assertEquals(1, f.count("title = ? AND unread = 0 AND subscription_id = ?", "Alpha one", f.subscription("Beta").id()));
        waitListed(f.open(ReadingGroup.newUnread(app(), 5)), ALL);
    }

    private static EntriesSettingsFragment openSheet(ReadingGroupActivity activity) {
        // The sheet opens from the list's more action; the run lets the bottom sheet appear before
        // it is checked.
        onMain(() -> activity.findViewById(R.id.action_more).performClick());
        run(200);
        assertTrue(onMain(() -> activity.<com.flipboard.bottomsheet.BottomSheetLayout>findViewById(R.id.action_sheet).isSheetShowing()));
        // The settings fragment is looked up by id in the fragment manager that holds the entries
        // fragment, not in the activity's own manager.
        return onMain(() -> (EntriesSettingsFragment) entries(activity).getFragmentManager().findFragmentById(R.id.settings_fragment));
    }

    private static Preference pref(EntriesSettingsFragment settings, int key) {
        return settings.findPreference(app().getString(key));
    }

    /** Taps the preference's row. */
    private static void tap(EntriesSettingsFragment settings, int key) {
        onMain(() -> pref(settings, key).performClick());
        run(200);
    }

    /** Taps a list preference and picks the value in its dialog. */
    private static void choose(EntriesSettingsFragment settings, int key, String value) {
        tap(settings, key);
        onMain(() -> {
            // The list preference's dialog is found in the parent fragment manager under the tag
            // that androidx.preference gives it.
            DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            ListPreference preference = (ListPreference) pref(settings, key);
            // The value must be one of the preference's entry values; its index selects the row of
            // the dialog's list that is clicked, as a tap would.
            int index = preference.findIndexOfValue(value);
            ListView list = ((AlertDialog) dialog.getDialog()).getListView();
            list.performItemClick(list.getChildAt(index), index, index);
        });
        // A longer pause than tap's 200, so the chosen value can take effect in the list before
        // the caller checks it.
        run(300);
    }
}
