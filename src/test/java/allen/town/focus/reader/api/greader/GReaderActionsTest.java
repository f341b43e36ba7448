package allen.town.focus.reader.api.greader;

import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.api.greader.GReaderFixture.db;
import static allen.town.focus.reader.api.greader.GReaderFixture.home;
import static allen.town.focus.reader.api.greader.GReaderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.FeedSubscriber;
import allen.town.focus.reader.ui.activity.AddContentActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.reading.SubscriptionGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 11, job 3: what the user does reaches the server, and what changes on the server shows after the next sync,
 * for the FreshRSS sync (also BazQux's and The Old Reader's) and for Inoreader's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GReaderActionsTest {
    static final String UNREAD = "user/-/state/com.google/reading-list";
    static final String READ = "user/-/state/com.google/read";
    static final String STARRED = "user/-/state/com.google/starred";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> syncs() {
        return List.of(new Object[]{Account.Type.FRESHRSS}, new Object[]{Account.Type.INOREADER});
    }

    @Rule
    public final GReaderFixture f = new GReaderFixture();
    private final Account.Type type;

    public GReaderActionsTest(Account.Type type) {
        this.type = type;
    }

    @Test
    public void readUnreadStarAndMarkAllReadReachTheServer() throws Exception {
        signIn();
        await(ArticleMarker.markAsRead(f.entry("Alpha one"), db(), f.service(), false));
        assertEquals(List.of("Alpha two", "Beta one"), f.server.titles(UNREAD, READ));
        await(ArticleMarker.markAsUnread(f.entry("Alpha one"), db(), f.service()));
        await(ArticleMarker.markAsStarred(f.entry("Alpha one"), db(), f.service()));
        assertEquals(List.of("Alpha one", "Alpha two", "Beta one"), f.server.titles(UNREAD, READ));
        assertEquals(List.of("Alpha one", "Beta two"), f.server.titles(STARRED, null));
        await(ArticleMarker.markAsUnstarred(f.entry("Beta two"), db(), f.service()));
        assertEquals(List.of("Alpha one"), f.server.titles(STARRED, null));
        await(ArticleMarker.markFolderAsRead(f.account, db(), f.folder("News").category.id(), f.service()));
        assertEquals(List.of("Beta one"), f.server.titles(UNREAD, READ));
        await(ArticleMarker.markReadingGroupAsRead(new SubscriptionGroup(f.subscription("Beta")), db(), f.account, f.service()));
        assertEquals(List.of(), f.server.titles(UNREAD, READ));
    }

    @Test
    public void feedAndFolderChangesReachTheServer() throws Exception {
        f.serve("/gamma.xml", "Gamma", "Gamma one");
        // no feed search service here: the search falls back to reading the address itself
        System.setProperty("focus.feedly.url", f.sites.url("/none/"));
        signIn();
        AddContentActivity add = launch(AddContentActivity.class);
        onMain(() -> ((SearchView) add.findViewById(R.id.search_view)).setQuery(f.sites.url("/gamma.xml"), true));
        RecyclerView results = add.findViewById(R.id.result_list);
        assertTrue(waitFor(() -> results.getAdapter().getItemCount() == 1 && results.findViewHolderForAdapterPosition(0) != null));
        onMain(() -> results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subscribe).performClick());
        assertTrue(waitFor(() -> f.server.feeds().contains("Gamma")));
        // the sync the subscription starts brings the new feed's entries
        assertTrue(waitFor(() -> f.entries("unread = 1").contains("Gamma one")));

        f.service().renameSubscription(f.subscription("Beta"), "Beta news");
        f.service().chooseFolder(f.subscription("Beta").id(), "Beta", new ArrayList<>(), new ArrayList<>(), "Later",
                new ArrayList<>(), new ArrayList<>());
        assertTrue(waitFor(() -> f.server.feeds().equals(List.of("Alpha [News]", "Beta news [Later]", "Gamma"))));
        f.service().renameFolder(f.folder("News"), "World");
        assertTrue(waitFor(() -> f.server.feeds().contains("Alpha [World]")));
        f.sync();
        f.service().deleteFolder(f.folder("World"));
        await(FeedSubscriber.unsubscribe(f.subscription("Alpha"), db(), f.service()));
        assertTrue(waitFor(() -> f.server.feeds().equals(List.of("Beta news [Later]", "Gamma"))));
    }

    @Test
    public void whatChangesOnTheServerShowsAfterTheNextSync() throws Exception {
        signIn();
        f.serve("/alpha.xml", "Alpha", "Alpha new", "Alpha one", "Alpha two");
        f.server.tag("Alpha one", READ, true);
        f.sync();
        assertEquals(List.of("Alpha new", "Alpha two", "Beta one"), f.entries("unread = 1"));
    }

    private void signIn() throws Exception {
        HomeActivity home = (HomeActivity) f.signIn(type, "secret");
        assertTrue(waitFor(() -> home(home).contains("Alpha 2") && f.synced()));
    }

    private static void await(rx.Observable<?> marking) {
        marking.toBlocking().lastOrDefault(null);
    }
}
