/*
 * Feedbin-only sync tests on a SelfHostedFixture rule. The rule provides the signed-in account, a
 * SyncService and a fake server. The server's folders() maps each folder name to its feed titles,
 * with the empty name holding unfiled feeds. Each test calls SyncService or FeedSubscriber
 * directly and then polls the server's folders. Where the server is meant to be away, a second
 * service points the same account at port 1 on the local host.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.service.FeedSubscriber;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.reading.CategoryGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** For Feedbin alone: renames and folder deletion, and an unsubscribe or a folder choice while the server is away. */
@RunWith(RobolectricTestRunner.class)
public class FeedbinFeedsTest {
    /**
     * A fresh fixture for each test; the assertions expect Alpha in the News folder and Beta
     * unfiled after sign-in.
     */
    @Rule
    public final SelfHostedFixture f = new SelfHostedFixture(Account.Type.FEEDBIN);

    @Test
    public void renamesAndFolderDeletionReachTheServer() {
        f.signIn();
        f.sync().renameSubscription(f.subscription("Beta"), "Beta news");
        f.sync().renameFolder(new CategoryGroup(folder("News")), "Daily");
        // After the rename, Daily holds Alpha and the unfiled feed is listed as "Beta news".
        assertTrue(LocalFeeds.waitFor(10, () -> f.server.folders().equals(Map.of("Daily", List.of("Alpha"), "", List.of("Beta news")))));

        // Syncing first brings the renamed folder into the local store, where folder looks up
        // "Daily".
        f.syncNow();
        f.sync().deleteFolder(new CategoryGroup(folder("Daily")));
        // Deleting the folder leaves its feed unfiled beside Beta news.
        assertTrue(LocalFeeds.waitFor(10, () -> f.server.folders().equals(Map.of("", List.of("Alpha", "Beta news")))));
    }

    @Test
    public void anUnsubscribeQueuedWhileTheServerIsAwayDeletesThatSubscriptionAtTheNextSync() {
        f.signIn();
        // The same account with its server set to port 1 on the local host, where each request is
        // expected to fail.
        SyncService away = SyncService.forAccount(app(), Account.builder(f.account).server("http://127.0.0.1:1/feedbin/").build());
        // Blocks until the unsubscribe finishes; the failed request leaves one queued local
        // action.
        FeedSubscriber.unsubscribe(f.subscription("Beta"), MyApp.getDatabase(app()), away).toBlocking().first();
        assertEquals(1, MyApp.getDatabase(app()).getLocalActionStore().listOpItems2(f.account.id()).size());

        // The next sync through the real server replays the queue: Beta goes and the queue
        // empties.
        f.syncNow();
        assertTrue(LocalFeeds.waitFor(10, () -> f.server.folders().equals(Map.of("News", List.of("Alpha")))));
        assertTrue(LocalFeeds.waitFor(10, () -> MyApp.getDatabase(app()).getLocalActionStore().listOpItems2(f.account.id()).isEmpty()));
    }

    @Test
    public void aFolderChoiceWhileTheServerIsAwayFailsWithoutACrash() {
        f.signIn();
        SyncService away = SyncService.forAccount(app(), Account.builder(f.account).server("http://127.0.0.1:1/feedbin/").build());
        // The default handler runs on whichever thread fails, so the list must accept concurrent
        // adds.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // Moving Beta into News while the server is away must not end in an uncaught exception
            // on any thread.
            away.chooseFolder(f.subscription("Beta").id(), "Beta", new ArrayList<>(), new ArrayList<>(), "News", new ArrayList<>(), new ArrayList<>());
            // Waits up to 3 for a crash and ignores the result; the assertion below decides the
            // test.
            LocalFeeds.waitFor(3, () -> !uncaught.isEmpty());
        } finally {
            // Restores the earlier handler even if the call throws, so later tests keep the usual
            // crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), uncaught);
    }

    /**
     * Looks up the account's folder in the local category store by exact label, and fails the test
     * if there is none.
     */
    private Category folder(String label) {
        for (Category category : MyApp.getDatabase(app()).getCategoryStore().getCategories(f.account)) {
            if (label.equals(category.label())) {
                return category;
            }
        }
        throw new AssertionError("no folder " + label);
    }
}
