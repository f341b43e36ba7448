/*
 * Robolectric tests for the home screen's mark-as-read sheet. setUp serves one RSS feed with an
 * item for each age in AGES, signs in a local account, subscribes to the feed and syncs. It then
 * opens HomeActivity and waits until all nine items count as unread. The first test taps each age
 * choice in CHOICES in turn, checks that exactly one more entry is marked read each time, and then
 * marks all through the confirm dialog. The second test turns the confirm preference off and
 * checks that marking all happens with no dialog. Unread state is checked both in the home list
 * and directly in the database.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static allen.town.focus.reader.api.localRss.LocalFeeds.signIn;
import static allen.town.focus.reader.api.localRss.LocalFeeds.subscribe;
import static allen.town.focus.reader.api.localRss.LocalFeeds.syncNow;
import static allen.town.focus.reader.api.localRss.LocalFeeds.text;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.HomeTest.count;
import static allen.town.focus.reader.ui.HomeTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;

import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The home screen's mark-as-read sheet marks entries older than the chosen age. */
@RunWith(RobolectricTestRunner.class)
public class MarkReadByAgeTest {
    /** Entry ages in days, newest first; each sheet choice below leaves one more of them unread. */
    private static final double[] AGES = {0.5, 1.5, 2.5, 5, 20, 45, 120, 250, 400};
    /**
     * CHOICES runs from the oldest cutoff to the newest, in step with AGES from the end. Choice i
     * leaves AGES.length - 1 - i entries unread. For example, the 1-year choice (i = 0) marks only
     * the 400-day entry and leaves 8. The 1-day choice (i = 7) leaves only the 0.5-day entry.
     */
    private static final int[] CHOICES = {R.id.action_mark_all_1year_read, R.id.action_mark_all_6month_read,
            R.id.action_mark_all_3month_read, R.id.action_mark_all_1month_read, R.id.action_mark_all_7day_read,
            R.id.action_mark_all_3day_read, R.id.action_mark_all_2day_read, R.id.action_mark_all_1day_read};

    private FeedServer server;
    private Account account;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        startWorkManager();
        HomeTest.removeAllAccounts();
        server = new FeedServer();
        StringBuilder items = new StringBuilder();
        for (double age : AGES) {
            // Ages in days are turned into hours for hoursAgo. Each title is the double's string
            // form plus " days", so 5 becomes "5.0 days". The assertion at the end of the loop
            // builds its expected title the same way.
            items.append(rssItem(age + " days", "http://site.test/" + age, hoursAgo(age * 24)));
        }
        server.put("/rss.xml", "application/rss+xml", rss("Site", "http://site.test/", null, items.toString()));
        account = signIn();
        subscribe(account, server.url("/rss.xml"), "Site");
        syncNow(account);
        home = launch(HomeActivity.class);
        // unreadOnHome returns -1 until the list has loaded, so this waits for a loaded list that
        // shows all nine entries as unread.
        assertTrue(waitFor(10, () -> unreadOnHome() == AGES.length));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void eachAgeMarksWhatIsOlderAndAllAsksFirst() {
        for (int i = 0; i < CHOICES.length; i++) {
            choose(CHOICES[i]);
            // After choice i, one more of the oldest entries is read. For example, i = 0 gives
            // left = 8.
            int left = AGES.length - 1 - i;
            assertTrue(waitFor(10, () -> unreadOnHome() == left));
            // unreadTitles is ordered by published date, newest first, so index left - 1 is the
            // oldest entry still unread. For i = 0 that is index 7, "250.0 days", which shows the
            // cutoff stopped just short of it.
            assertEquals(unreadTitles().get(left - 1), AGES[left - 1] + " days");
            // The feed's own row on the home list must show the same count as the database.
            assertEquals(left, (long) count(items(home), "Site"));
        }
        assertEquals(Arrays.asList("0.5 days"), unreadTitles());

        // "all" asks first (the preference is on by default)
        choose(R.id.action_mark_all_read);
        // dialog() finds the confirm dialog. One entry is still unread at this point, which proves
        // nothing is marked before the user confirms.
        ConfirmDialog dialog = dialog();
        assertEquals(1, unreadTitles().size());
        // android.R.id.button1 is the dialog's positive button, so this confirms the mark.
        onMain(() -> dialog.getDialog().findViewById(android.R.id.button1).performClick());
        assertTrue(waitFor(10, () -> unreadOnHome() == 0));
        assertEquals(0, unreadTitles().size());
    }

    @Test
    public void withoutTheConfirmPreferenceAllMarksAtOnce() {
        // commit writes the preference at once, so the sheet reads false when it is tapped.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_confirm_mark_all_read_key), false).commit();
        choose(R.id.action_mark_all_read);
        assertTrue(waitFor(10, () -> unreadOnHome() == 0));
        // dialog() returns null when no ConfirmDialog fragment was added, which proves the mark
        // ran with no question asked.
        assertEquals(null, dialog());
    }

    /** Opens the sheet from the bottom bar and taps the row; the sheet closes. */
    private void choose(int row) {
        click(home, R.id.action_mark_as_read);
        click(home, row);
        // Once the sheet has closed, its row view no longer exists, so the lookup returns null.
        assertEquals(null, onMain(() -> home.findViewById(row)));
    }

    private ConfirmDialog dialog() {
        // run(300) lets pending work run first, so a dialog shown by the tap is already in the
        // fragment manager when it is searched.
        run(300);
        return onMain(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConfirmDialog) {
                    return (ConfirmDialog) fragment;
                }
            }
            return null;
        });
    }

    /** The home list's Unread count; -1 while the list is not loaded yet. */
    private long unreadOnHome() {
        // -1 keeps a list that has not loaded yet from looking the same as one with zero unread.
        // The wait for 0 after marking all therefore needs a real, loaded count.
        return HomeTest.titles(home).contains(app().getString(R.string.unread))
                ? count(items(home), app().getString(R.string.unread)) : -1;
    }

    private List<String> unreadTitles() {
        // This reads the database directly, which gives the expected state without going through
        // the UI.
        return text("SELECT title FROM entry WHERE account_id = ? AND unread = 1 ORDER BY published DESC", account.id());
    }
}
