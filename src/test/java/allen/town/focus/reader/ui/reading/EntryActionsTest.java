/*
 * Tests the per-entry actions of the entries list in ReadingGroupActivity, using ReadingFixture's
 * two feeds. They cover the long-press sheet (star, mark read, share, copy link) and marking newer
 * or older entries read, with and without a confirm dialog. They also cover swipes and their
 * interplay with the swipe-to-close preference, hiding read entries, and moving to the next or
 * previous feed. Rows are found by title among the adapter's items, scrolled into view, then
 * long-pressed or swiped with synthetic touch events sent to the window. Results are checked in
 * three places: the adapter's entry objects, database counts through ReadingFixture.count, and the
 * unread counts of the home screen's group list.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.reading.ReadingFixture.entries;
import static allen.town.focus.reader.ui.reading.ReadingFixture.findAll;
import static allen.town.focus.reader.ui.reading.ReadingFixture.listed;
import static allen.town.focus.reader.ui.reading.ReadingFixture.setPref;
import static allen.town.focus.reader.ui.reading.ReadingFixture.waitListed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.dialog.ConfirmDialog;
import allen.town.focus.reader.ui.widget.EntryActionsView;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The entry sheet, swipes, show/hide read and next/previous feed in EntriesFragment. */
@RunWith(RobolectricTestRunner.class)
public class EntryActionsTest {

    /**
     * The five fixture entries in their default newest-first order.
     */
    private static final List<String> ALL = List.of("Alpha one", "Beta one", "Alpha two", "Beta two", "Alpha three");

    @Rule
    public final ReadingFixture f = new ReadingFixture();

    @Test
    public void theSheetStarsMarksSharesAndCopiesAndTheListAndHomeFollow() {
        HomeActivity home = launch(HomeActivity.class);
        // Home is launched first and kept alive, so later star and read changes can be checked
        // against its live counts; all 5 entries start unread.
        assertTrue(waitFor(30, () -> homeCount(home, app().getString(R.string.unread)) == 5));
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(all, ALL);

        // A fresh entry is unstarred and unread, so the sheet offers add star and mark as read
        // under the entry's title.
        EntryActionsView sheet = longPress(all, "Beta two");
        assertEquals("Beta two", text(sheet, R.id.title));
        assertEquals(app().getString(R.string.add_star), text(sheet, R.id.add_star));
        assertEquals(app().getString(R.string.mark_as_read), text(sheet, R.id.mark_as_read));
        click(sheet, R.id.add_star);
        // The sheet closes as soon as an action is chosen.
        assertFalse(onMain(() -> ((BottomSheetLayout) all.findViewById(R.id.action_sheet)).isSheetShowing()));
        // The star must show in three places: the list's entry object, the database row and the
        // home screen's Starred count.
        assertTrue(waitFor(30, () -> shown(all, "Beta two").starred()));
        assertEquals(1, f.count("starred = 1 AND title = 'Beta two'"));
        assertTrue(waitFor(30, () -> homeCount(home, app().getString(R.string.starred_group)) == 1));
        assertEquals(View.VISIBLE, (int) onMain(() -> row(all, "Beta two").findViewById(R.id.starred_icon).getVisibility()));

        click(longPress(all, "Beta two"), R.id.mark_as_read);
        assertTrue(waitFor(30, () -> !shown(all, "Beta two").unread()));
        // Reading Beta two drops the overall unread count from 5 to 4 and Beta's own count from 2
        // to 1.
        assertTrue(waitFor(30, () -> homeCount(home, app().getString(R.string.unread)) == 4 && homeCount(home, "Beta") == 1));
        // read this session: it stays in the list until it is reloaded
        assertEquals(ALL, listed(all));

        sheet = longPress(all, "Beta two");
        // The labels follow the entry's state: a starred, read entry offers remove star and keep
        // unread.
        assertEquals(app().getString(R.string.remove_star), text(sheet, R.id.add_star));
        assertEquals(app().getString(R.string.keep_unread), text(sheet, R.id.mark_as_read));
        click(sheet, R.id.add_star);
        click(longPress(all, "Beta two"), R.id.mark_as_read);
        // Undoing both toggles brings the counts back to 5 unread and 0 starred.
        assertTrue(waitFor(30, () -> shown(all, "Beta two").unread() && !shown(all, "Beta two").starred()));
        assertTrue(waitFor(30, () -> homeCount(home, app().getString(R.string.unread)) == 5 && homeCount(home, app().getString(R.string.starred_group)) == 0));

        click(longPress(all, "Beta two"), R.id.share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser that wraps an ACTION_SEND intent; its text ends with the
        // entry's link, /b2 on the fixture server.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(f.server.url("/b2")));

        click(longPress(all, "Beta two"), R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts exactly the entry's URL into the first item of the clipboard.
        assertEquals(f.server.url("/b2"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void markNewerOrOlderAsReadGoesByDateAndAsksFirstWhenThePreferenceSays() {
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(all, ALL);
        // newer than "Alpha two" (25 h old): the two entries of today; asked first (the default)
        click(longPress(all, "Alpha two"), R.id.mark_newer_as_read);
        // With confirmation on, nothing is marked before the dialog is accepted.
        assertEquals(0, f.count("unread = 0"));
        confirm(all);
        assertTrue(waitFor(30, () -> f.count("unread = 0") == 2));
        // Only those two are read; Alpha two itself and everything older stay unread.
        assertEquals(2, f.count("unread = 0 AND title IN ('Alpha one', 'Beta one')"));

        // oldest first in the list: "older" still means published before, in this feed only
        setPref(R.string.pref_confirm_mark_all_read_key, false);
        // Both preferences are set before the Alpha screen opens, so the new screen reads them.
        setPref(R.string.pref_articles_order_key, "asc");
        ReadingGroupActivity alpha = f.open(ReadingGroup.newSubscription(f.subscription("Alpha")));
        waitListed(alpha, List.of("Alpha three", "Alpha two"));
        // In ascending order Alpha three is listed before Alpha two, yet mark older still picks
        // Alpha three because it was published earlier.
        click(longPress(alpha, "Alpha two"), R.id.mark_older_as_read);
        // 3 read means the 2 from before plus Alpha three. No dialog appears now, and Beta two
        // stays unread although it is older, because it belongs to another feed.
        assertTrue(waitFor(30, () -> f.count("unread = 0") == 3));
        assertEquals(1, f.count("unread = 0 AND title = 'Alpha three'"));
        assertNull(confirmDialog(alpha));
        assertEquals(1, f.count("unread = 1 AND title = 'Beta two'"));
    }

    @Test
    public void swipingLeftTogglesReadAndRightTogglesStarUnlessSwipeClosesTheScreen() {
        ReadingGroupActivity all = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(all, ALL);
        // -1 swipes left and toggles read, so the second left swipe makes the entry unread again;
        // 1 swipes right and stars it.
        swipe(all, "Beta one", -1);
        assertTrue(waitFor(30, () -> !shown(all, "Beta one").unread()));
        swipe(all, "Beta one", -1);
        assertTrue(waitFor(30, () -> shown(all, "Beta one").unread()));
        swipe(all, "Beta one", 1);
        assertTrue(waitFor(30, () -> shown(all, "Beta one").starred()));
        assertEquals(1, f.count("starred = 1"));

        // With the default swipe setting a row allows a right swipe of up to 0.2, the swipe that
        // stars.
        assertEquals(0.2f, rightSwipeAmount(all, "Beta one"), 0f);

        // when a swipe anywhere closes the screen, a right swipe closes it and stars nothing
        setPref(R.string.pref_article_list_swipe_key, "anywhere");
        ReadingGroupActivity again = f.open(ReadingGroup.newAll(app(), 5));
        waitListed(again, ALL);
        // With swipe-anywhere the row allows no right swipe at all (0); the left swipe still marks
        // read, and the right swipe leaves the star count at 1.
        assertEquals(0f, rightSwipeAmount(again, "Alpha one"), 0f);
        swipe(again, "Alpha one", -1);
        assertTrue(waitFor(30, () -> !shown(again, "Alpha one").unread()));
        swipe(again, "Alpha one", 1);
        assertEquals(1, f.count("starred = 1"));
        // the pane slides away (frames drawn here by hand: Robolectric draws none) and the screen closes
        SlidingPaneLayout pane = again.findViewById(R.id.sliding_container2);
        assertTrue(waitFor(30, () -> {
            // Each poll advances the SlidingPaneLayout's scroll by calling computeScroll, until
            // the activity reports that it is finishing.
            pane.computeScroll();
            return again.isFinishing();
        }));
    }

    @Test
    public void readItemsHideAndShowAndTheNextFeedOpens() {
        HomeActivity home = launch(HomeActivity.class);
        assertTrue(waitFor(30, () -> homeCount(home, "Beta") == 2));
        // Alpha two is marked read directly through ArticleMarker, and the result is awaited
        // before the Alpha feed is opened from home.
        ReadingFixture.await(allen.town.focus.reader.service.ArticleMarker.markAsRead(f.entry("Alpha two"),
                allen.town.focus.reader.MyApp.getDatabase(app()), allen.town.focus.reader.service.SyncService.forAccount(app(), f.account), true));
        ReadingFixture.tapHomeRow(home, "Alpha");
        ReadingGroupActivity alpha = launch(ReadingGroupActivity.class, nextStartedActivity());
        // Alpha two is missing while read entries are hidden; each press of the switch flips
        // between hiding and showing it.
        waitListed(alpha, List.of("Alpha one", "Alpha three"));
        onMain(() -> alpha.findViewById(R.id.action_switch_read_articles).performClick());
        waitListed(alpha, List.of("Alpha one", "Alpha two", "Alpha three"));
        onMain(() -> alpha.findViewById(R.id.action_switch_read_articles).performClick());
        waitListed(alpha, List.of("Alpha one", "Alpha three"));

        // next feed: the screen closes and home opens the next feed with unread entries
        assertEquals(View.VISIBLE, (int) onMain(() -> alpha.findViewById(R.id.action_next_feed).getVisibility()));
        onMain(() -> alpha.findViewById(R.id.action_next_feed).performClick());
        run(200);
        assertTrue(alpha.isFinishing());
        // The next screen's group travels as the item extra; it is launched by hand to continue
        // from the Beta screen.
        Intent next = nextStartedActivity();
        assertEquals("Beta", ((ReadingGroup) next.getParcelableExtra("item")).getTitle());
        ReadingGroupActivity beta = launch(ReadingGroupActivity.class, next);
        waitListed(beta, List.of("Beta one", "Beta two"));
        // From Beta, previous feed starts Alpha's group.
        onMain(() -> beta.findViewById(R.id.action_previous_feed).performClick());
        run(200);
        assertEquals("Alpha", ((ReadingGroup) nextStartedActivity().getParcelableExtra("item")).getTitle());
    }

    // ---- helpers

    private static long homeCount(HomeActivity home, String title) {
        // Returns the unread count of the first home group with that title, or -1 when none
        // matches, so a wait keeps polling until the group appears.
        RecyclerView list = home.findViewById(R.id.account_content_list);
        for (ReadingGroup group : ((MainContentAdapter) list.getAdapter()).getCurrentItems()) {
            if (group.getTitle().equals(title)) {
                return group.getUnreadCount();
            }
        }
        return -1;
    }

    /** The entry as the list holds it now. */
    private static allen.town.focus.reader.data.FeedEntry shown(ReadingGroupActivity activity, String title) {
        // Returns the adapter's current entry object, so in-memory changes such as a star or a
        // read mark show before any reload.
        for (EntryAdapter.Item item : entries(activity).entryAdapter.getItems()) {
            if (item.entry != null && item.entry.title().equals(title)) {
                return item.entry;
            }
        }
        throw new AssertionError("the list shows no " + title);
    }

    /**
     * Adapter index of the first item whose entry has that title; items without an entry, such as
     * headers, are skipped. Throws when there is none.
     */
    private static int position(ReadingGroupActivity activity, String title) {
        return onMain(() -> {
            List<EntryAdapter.Item> items = entries(activity).entryAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).entry != null && items.get(i).entry.title().equals(title)) {
                    return i;
                }
            }
            throw new AssertionError("the list shows no " + title);
        });
    }

    /** The laid-out row of the entry, scrolled into view. */
    private static View row(ReadingGroupActivity activity, String title) {
        int position = position(activity, title);
        // RecyclerView has view holders only for laid-out rows, so the test scrolls to the
        // position and then waits until a holder exists.
        onMain(() -> entries(activity).entriesList.scrollToPosition(position));
        assertTrue(waitFor(30, () -> entries(activity).entriesList.findViewHolderForAdapterPosition(position) != null));
        return onMain(() -> entries(activity).entriesList.findViewHolderForAdapterPosition(position).itemView);
    }

    private static EntryActionsView longPress(ReadingGroupActivity activity, String title) {
        View row = row(activity, title);
        // Long-clicks the row's root view, then requires exactly one EntryActionsView inside the
        // action_sheet layout.
        onMain(() -> row.findViewById(R.id.item_entry_root_view).performLongClick());
        run(100);
        List<EntryActionsView> sheets = onMain(() -> findAll(activity.findViewById(R.id.action_sheet), EntryActionsView.class));
        assertEquals(1, sheets.size());
        return sheets.get(0);
    }

    private static void click(View sheet, int id) {
        onMain(() -> sheet.findViewById(id).performClick());
        run(200);
    }

    private static String text(View view, int id) {
        return onMain(() -> ((TextView) view.findViewById(id)).getText().toString());
    }

    private static ConfirmDialog confirmDialog(ReadingGroupActivity activity) {
        return onMain(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConfirmDialog) {
                    return (ConfirmDialog) fragment;
                }
            }
            return null;
        });
    }

    private static void confirm(ReadingGroupActivity activity) {
        ConfirmDialog dialog = confirmDialog(activity);
        // Confirms by pressing the positive button of the AlertDialog behind the ConfirmDialog.
        onMain(() -> ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        run(200);
    }

    private static float rightSwipeAmount(ReadingGroupActivity activity, String title) {
        View row = row(activity, title);
        // Reads the limit from the row's own view holder, an EntryAdapter.ItemViewHolder.
        return onMain(() -> ((EntryAdapter.ItemViewHolder) entries(activity).entriesList.getChildViewHolder(row)).getMaxRightSwipeAmount());
    }

    /** A finger drags over the row, from its middle, 60% of its width left (-1) or right (1) and lifts. */
    private static void swipe(ReadingGroupActivity activity, String title, int direction) {
        View row = row(activity, title);
        View window = activity.getWindow().getDecorView();
        // The start point is the row's center in window coordinates, since the events are
        // dispatched to the decor view.
        float[] start = onMain(() -> {
            int[] at = new int[2];
            row.getLocationInWindow(at);
            return new float[]{at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f};
        });
        // Example: a 1000-pixel-wide row gives a distance of 600, or -600 for a left swipe.
        float distance = onMain(() -> row.getWidth() * 0.6f) * direction;
        long down = SystemClock.uptimeMillis();
        touch(window, down, down, MotionEvent.ACTION_DOWN, start[0], start[1]);
        // Ten move events, 16 ms apart and each one tenth further along, form a continuous drag.
        // For the left swipe above, step 5 is at start minus 300; the up event follows at 11 × 16
        // ms at the full distance.
        for (int step = 1; step <= 10; step++) {
            touch(window, down, down + step * 16, MotionEvent.ACTION_MOVE, start[0] + distance * step / 10, start[1]);
        }
        touch(window, down, down + 11 * 16, MotionEvent.ACTION_UP, start[0] + distance, start[1]);
        // A full second so the swipe's animation and the resulting read or star update can finish
        // before the caller checks.
        run(1000);
    }

    private static void touch(View window, long down, long time, int action, float x, float y) {
        onMain(() -> {
            // All events share the same down time, so the view sees them as one gesture; meta
            // state 0 means no modifier keys, and each event is recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        });
    }
}
