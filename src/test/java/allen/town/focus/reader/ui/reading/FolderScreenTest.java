/*
 * Opens the folder "News" as a reading-group sub-screen and checks what it shows and where its
 * rows lead. The screen's content is expected to be a CategoryFragment whose list reads, as "title
 * unread-count" strings, a header of smart rows followed by the folder's feeds. The test then
 * turns on read articles, which adds the starred row to the header. A tap on a feed row or on the
 * unread row starts another ReadingGroupActivity that lists Alpha's three entries, and a
 * long-press opens a single action sheet. rows() and row() both read the MainContentAdapter's
 * current items, so row positions and titles always come from the same list.
 */
package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static allen.town.focus.reader.ui.reading.ReadingFixture.waitListed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.fragment.CategoryFragment;
import allen.town.focus.reader.ui.widget.BottomSheetActions;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A folder opened as a sub-screen shows CategoryFragment, its smart header and its feeds. */
@RunWith(RobolectricTestRunner.class)
public class FolderScreenTest {

    @Rule
    public final ReadingFixture f = new ReadingFixture();

    @Test
    public void aFolderShowsItsSmartHeaderAndFeedsAndOpensThem() {
        // The expected rows below end with "Alpha 3", so the fixture's "News" folder is expected
        // to hold the feed Alpha with three unread entries.
        ReadingGroupActivity folder = f.open(ReadingGroup.newCategory(f.folder("News"), false));
        assertTrue(onMain(() -> folder.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CategoryFragment));
        String smart = app().getString(R.string.smart_view);
        String all = app().getString(R.string.all_group);
        String unread = app().getString(R.string.unread);
        String starred = app().getString(R.string.starred_group);
        String feeds = app().getString(R.string.subscriptions);
        // The lists are compared with equals, so the order and the number of rows both count: the
        // header rows come first and the feed rows after them.
        assertTrue(waitFor(30, () -> rows(folder).equals(List.of(smart + " 0", all + " 3", unread + " 3", feeds + " 0", "Alpha 3"))));

        // Starred joins the header while read items are shown
        onMain(() -> folder.findViewById(R.id.action_switch_read_articles).performClick());
        // With read items shown, the starred row appears second, between the smart row and the all
        // row. The other counts stay the same.
        assertTrue(waitFor(30, () -> rows(folder).equals(List.of(smart + " 0", starred + " 0", all + " 3", unread + " 3", feeds + " 0", "Alpha 3"))));

        // a tap opens the feed, a long-press shows its actions
        onMain(() -> row(folder, "Alpha").performClick());
        // nextStartedActivity returns the intent the tap started. The from_sub_screens extra must
        // be set on it, and the false default makes the assertion fail when the extra is absent.
        Intent opened = nextStartedActivity();
        assertTrue(opened.getBooleanExtra("from_sub_screens", false));
        // Launching the captured intent and waiting for Alpha's three titles shows that the feed
        // row opens that feed's entries.
        waitListed(launch(ReadingGroupActivity.class, opened), List.of("Alpha one", "Alpha two", "Alpha three"));
        // The unread row also lists the same three entries, because all three are still unread.
        onMain(() -> row(folder, unread).performClick());
        waitListed(launch(ReadingGroupActivity.class, nextStartedActivity()), List.of("Alpha one", "Alpha two", "Alpha three"));

        onMain(() -> row(folder, "Alpha").performLongClick());
        // run(300) gives the long-press time to bring up the sheet before it is inspected.
        run(300);
        BottomSheetLayout sheet = folder.findViewById(R.id.action_sheet);
        assertTrue(onMain(() -> sheet.isSheetShowing()));
        // Exactly one BottomSheetActions must sit inside the sheet, so a second set of actions
        // would fail the test.
        assertTrue(onMain(() -> ReadingFixture.findAll(sheet, BottomSheetActions.class).size() == 1));
    }

    /** Each row as "title unread-count". */
    private static List<String> rows(ReadingGroupActivity activity) {
        // Uses the same "title count" format as the expected lists above, e.g. "Alpha 3".
        List<String> rows = new ArrayList<>();
        for (ReadingGroup group : adapter(activity).getCurrentItems()) {
            rows.add(group.getTitle() + " " + group.getUnreadCount());
        }
        return rows;
    }

    private static MainContentAdapter adapter(ReadingGroupActivity activity) {
        return (MainContentAdapter) ((RecyclerView) activity.findViewById(R.id.content_list)).getAdapter();
    }

    /**
     * Finds the first row whose title matches exactly. If no row matches, it throws an
     * AssertionError that names the title.
     */
    private static View row(ReadingGroupActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.content_list);
        List<ReadingGroup> groups = adapter(activity).getCurrentItems();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getTitle().equals(title)) {
                // findViewHolderForAdapterPosition returns a holder only for a row that is laid
                // out, so this lookup is meant for rows currently on screen.
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
