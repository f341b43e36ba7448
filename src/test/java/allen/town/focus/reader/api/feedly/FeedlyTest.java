/*
 * Tests a Feedly account end to end against FeedlyServer, with feeds served by a FeedServer. setUp
 * seeds the server as another client would, through call with a token of its own. It then signs
 * the app in through LoginActivity and AuthActivity and waits for the syncs that started. Tests
 * check the app's home groups and database, or drive SyncService and ArticleMarker, then read the
 * server back through call, entryIds and folders to see what arrived. The focus.feedly.url
 * property points the app at the server, and tearDown clears it and closes both servers.
 */
package allen.town.focus.reader.api.feedly;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.hoursAgo;
import static allen.town.focus.reader.api.localRss.FeedServer.rss;
import static allen.town.focus.reader.api.localRss.FeedServer.rssItem;
import static allen.town.focus.reader.api.localRss.LocalFeeds.text;
import static allen.town.focus.reader.api.localRss.LocalFeeds.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.AppTest;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.data.db.ReaderDatabase;
import allen.town.focus.reader.service.ArticleMarker;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.HomeTest;
import allen.town.focus.reader.ui.activity.AddContentActivity;
import allen.town.focus.reader.ui.activity.AuthActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.reading.CategoryGroup;
import allen.town.focus.reader.ui.reading.ReadingGroup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import replacement.FeedlyServer;

/**
 * A Feedly account against the replacement server (stubs/servers/replacement/FeedlyServer). Before each
 * test the user's other client (the web) has put Alpha in the folder News, subscribed Beta, saved "Alpha two" and
 * tagged "Beta one" Later; then the user signs in from the Feedly tile and the first sync runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {
    /**
     * Hosts the RSS documents that the Feedly feed ids name, as feed/ followed by their URL.
     */
    private FeedServer sites;
    private FeedlyServer feedly;
    /**
     * web is the other client's access token: set in setUp and sent by call on each later request.
     * user is the user/<id> prefix of stream ids such as user/<id>/category/News.
     */
    private String web, user;
    private Account account;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        startWorkManager(); // first: the last test's syncs end before its accounts are removed
        // Each test starts without accounts, so the sign-in below stores the only one.
        HomeTest.removeAllAccounts();
        sites = new FeedServer();
        sites.put("/alpha.xml", "application/rss+xml", rss("Alpha", sites.url("/alpha"), null,
                rssItem("Alpha one", sites.url("/a1"), hoursAgo(2)), rssItem("Alpha two", sites.url("/a2"), hoursAgo(5))));
        sites.put("/beta.xml", "application/rss+xml", rss("Beta", sites.url("/beta"), null,
                rssItem("Beta one", sites.url("/b1"), hoursAgo(3))));
        sites.put("/gamma.xml", "application/rss+xml", rss("Gamma Recipes", sites.url("/gamma"), null,
                rssItem("Soup", sites.url("/g1"), hoursAgo(1))));
        // The list holds only Gamma's feed URL. Gamma is never subscribed in setUp, and the search
        // test expects a search for its words to find it.
        feedly = new FeedlyServer(0, 3600, List.of(sites.url("/gamma.xml")));
        // Must be set before sign-in, since the app takes the Feedly address from this property.
        System.setProperty("focus.feedly.url", feedly.url());

        // The authorize request answers with a redirect, and call returns its Location, whose code
        // is traded for a token next. web is still null, so neither request carries an
        // Authorization header.
        String code = Uri.parse(call("GET", "/v3/auth/auth?response_type=code&redirect_uri=http://web.test/", null))
                .getQueryParameter("code");
        JsonObject token = json(call("POST", "/v3/auth/token", "grant_type=authorization_code&redirect_uri=http://web.test/&code=" + code));
        web = token.get("access_token").getAsString();
        // Feedly stream, category and tag ids begin with user/ and the id from the token answer.
        user = "user/" + token.get("id").getAsString();
        call("POST", "/v3/subscriptions", "{\"id\":\"feed/" + sites.url("/alpha.xml") + "\",\"categories\":[{\"id\":\""
                + user + "/category/News\",\"label\":\"News\"}]}");
        call("POST", "/v3/subscriptions", "{\"id\":\"feed/" + sites.url("/beta.xml") + "\"}");
        // Reads read and unread entries alike, to find the ids of Alpha two and Beta one by title;
        // the titles are unique across the feeds.
        Map<String, String> ids = entryIds(user + "/category/global.all", false);
        call("POST", "/v3/markers", "{\"action\":\"markAsSaved\",\"type\":\"entries\",\"entryIds\":[\"" + ids.get("Alpha two") + "\"]}");
        // The tag id contains slashes and sits inside the path, so it is URL-encoded.
        call("PUT", "/v3/tags/" + encode(user + "/tag/Later"), "{\"entryIds\":[\"" + ids.get("Beta one") + "\"]}");

        home = signIn();
        // The account just stored is the one the prefs hold as current.
        account = MyApp.getDatabase(app()).getAccountStore().getAccountById(MyApp.getPrefs(app()).currentAccount.getValue());
        // the syncs the sign-in started have ended before the test goes on
        assertTrue(waitFor(30, AppTest::syncsEnded));
    }

    @After
    public void tearDown() {
        System.clearProperty("focus.feedly.url");
        feedly.close();
        sites.close();
    }

    @Test
    public void signInFromTheTileStoresTheAccountAndTheFirstSyncListsEverything() {
        assertEquals(Account.Type.FEEDLY, account.type());
        assertEquals("reader@127.0.0.1", account.label());
        // All is 3: Alpha one, Alpha two and Beta one are unread. Only Alpha is in News, so News
        // and Alpha both count 2, while Starred and Later hold the one saved and the one tagged
        // entry. containsAll allows further groups.
        Map<String, Long> expected = Map.of("All", 3L, "Starred", 1L, "News", 2L, "Alpha", 2L, "Beta", 1L, "Later", 1L);
        // Polled, since the home list fills while the sync's results arrive.
        assertTrue(waitFor(30, () -> groups().entrySet().containsAll(expected.entrySet())));
        assertEquals(List.of("Alpha two"), text("SELECT title FROM entry WHERE account_id = ? AND starred = 1", account.id()));
    }

    @Test
    public void actionsReachTheServerAndServerChangesComeBackWithARenewedToken() throws Exception {
        SyncService sync = SyncService.forAccount(app(), account);
        ReaderDatabase db = MyApp.getDatabase(app());
        // Blocks until the marking ends; the server's unread stream then lacks Alpha one.
        await(ArticleMarker.markAsRead(entry("Alpha one"), db, sync, true));
        assertEquals(Set.of("Alpha two", "Beta one"), entryIds(user + "/category/global.all", true).keySet());
        // After these three steps the server's saved tag holds only Beta one, because Alpha two
        // was saved in setUp and is unstarred here.
        await(ArticleMarker.markAsUnread(entry("Alpha one"), db, sync));
        await(ArticleMarker.markAsStarred(entry("Beta one"), db, sync));
        await(ArticleMarker.markAsUnstarred(entry("Alpha two"), db, sync));
        assertEquals(Set.of("Beta one"), entryIds(user + "/tag/global.saved", false).keySet());
        // Mark all read leaves nothing unread on the server, including Alpha one, which was made
        // unread again above.
        await(ArticleMarker.markAllAsRead(account, db, sync));
        assertEquals(Set.of(), entryIds(user + "/category/global.all", true).keySet());

        // news is the folder's stream id; beta is the feed id of Beta's subscription.
        String news = user + "/category/News", beta = "feed/" + sites.url("/beta.xml");
        // Blocks until the subscription to Gamma has been made.
        sync.subscribe("feed/" + sites.url("/gamma.xml"), "Gamma Recipes").toBlocking().first();
        sync.renameSubscription(subscription("Beta"), "Beta news");
        // Rename and the folder changes below are polled on the server, since the test does not
        // wait for them to finish.
        eventually(() -> folders().containsKey("Beta news"));
        // Puts Beta into News; the server then lists News as its only folder.
        sync.chooseFolder(beta, "Beta news", List.of(news), List.of(), "", List.of(), List.of());
        eventually(() -> folders().get("Beta news").equals(List.of("News")));
        sync.renameFolder(new CategoryGroup(Category.from(news, account.id(), "News", null)), "World");
        eventually(() -> call("GET", "/v3/categories", null).contains("World"));
        // The CategoryGroup carries the folder's stream id, which the rename to World left
        // unchanged. After the delete the server lists no category.
        sync.deleteFolder(new CategoryGroup(Category.from(news, account.id(), "World", null)));
        eventually(() -> call("GET", "/v3/categories", null).equals("[]"));
        // subscription matches by title prefix, so Beta also finds the renamed Beta news.
        sync.unsubscribeFunction().call(subscription("Beta")).toBlocking().first();
        assertEquals(Set.of("Alpha", "Gamma Recipes"), folders().keySet());

        // on the server: a new item on Alpha's site, "Alpha two" unread again; the app's token has run out
        sites.put("/alpha.xml", "application/rss+xml", rss("Alpha", sites.url("/alpha"), null,
                rssItem("Alpha three", sites.url("/a3"), hoursAgo(1)), rssItem("Alpha one", sites.url("/a1"), hoursAgo(2)),
                rssItem("Alpha two", sites.url("/a2"), hoursAgo(5))));
        // Uses the id the app stored, which the server accepts as its own entry id.
        call("POST", "/v3/markers", "{\"action\":\"keepUnread\",\"type\":\"entries\",\"entryIds\":[\""
                + entry("Alpha two").id() + "\"]}");
        // The token the app holds is now refused, so the sync below must renew it before it can
        // read.
        feedly.expireTokens();
        // sync() is followed directly by the checks, so it runs to the end on this thread.
        SyncService.forAccount(app(), account).sync();
        // Alpha three is new and Alpha two was made unread on the server, while Alpha one and Beta
        // one stay read from mark all read. Soup comes from Gamma, subscribed above.
        assertEquals(Set.of("Alpha three", "Alpha two", "Soup"), Set.copyOf(text("SELECT title FROM entry WHERE account_id = ? AND unread = 1", account.id())));
        assertEquals(Set.of("Alpha", "Gamma Recipes"), Set.copyOf(text("SELECT title FROM subscription WHERE account_id = ?", account.id())));
        // account still holds the token from setUp, so a different stored token shows that it was
        // renewed.
        assertNotEquals(account.accessToken().accessToken(), db.getAccountStore().getAccountById(account.id()).accessToken().accessToken());
    }

    @Test
    public void eachTagListsItsOwnEntries() {
        // Later is the only tag, so it is the first in the list.
        Category later = MyApp.getDatabase(app()).getTagStore().observeTags(account).toBlocking().first().get(0);
        assertEquals("Later", later.label());
        List<FeedEntry> listed = MyApp.getDatabase(app()).getItemStore().queryCategoryEntries(later, 50, 0, true, 0,
                ReadingGroup.ReadingOrder.NEWEST_TO_OLDEST, "", false, true).toBlocking().first();
        assertEquals(1, listed.size());
        assertEquals("Beta one", listed.get(0).title());
    }

    @Test
    public void addContentFindsFeedsByWordsForAFeedlyAndALocalAccount() throws Exception {
        // A search by words asks the Feedly server, which offers Gamma as shown in setUp.
        AddContentActivity screen = search("gamma recipes");
        assertTrue(waitFor(10, () -> results(screen).size() == 1));
        // Rows belong to the UI, so they are read on the main thread.
        View row = onMain(() -> results(screen).get(0));
        assertEquals("Gamma Recipes", onMain(() -> ((TextView) row.findViewById(R.id.result_title)).getText().toString()));
        onMain(() -> row.findViewById(R.id.subscribe).performClick());
        // The subscribe tap for the Feedly account shows up in the server's own subscription list.
        eventually(() -> folders().containsKey("Gamma Recipes"));

        // The next searches run after a local account is signed in, and the last subscription is
        // looked for among that account's rows.
        Account local = LocalFeeds.signIn();
        AddContentActivity none = search("no such words");
        // An empty result is awaited through the animator reaching its third child; the list is
        // then checked to hold no row.
        assertTrue(waitFor(10, () -> ((ViewAnimator) none.findViewById(R.id.content_animator)).getDisplayedChild() == 2));
        assertEquals(0, (int) onMain(() -> results(none).size()));
        // alpha finds one result, and subscribing to it stores Alpha under the local account with
        // its feed URL.
        AddContentActivity found = search("alpha");
        assertTrue(waitFor(10, () -> results(found).size() == 1));
        onMain(() -> results(found).get(0).findViewById(R.id.subscribe).performClick());
        assertTrue(waitFor(10, () -> text("SELECT title FROM subscription WHERE account_id = ? AND feed_url = ?",
                local.id(), sites.url("/alpha.xml")).equals(List.of("Alpha"))));
    }

    /** The tile opens the authorize page; the browser is sent on to the app's redirect, which AuthActivity handles. */
    private HomeActivity signIn() throws IOException {
        // The tile starts a browser intent for the authorize URL. Its path is requested directly,
        // and the 302's Location becomes the link AuthActivity receives. The manifest must route
        // that link to AuthActivity, and the activity the app starts next must be HomeActivity.
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.add_feedly_account);
        String authorize = nextStartedActivity().getData().toString();
        // Strips the server's base, since call adds it again.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(call("GET", authorize.substring(feedly.url().length()), null)));
        assertEquals(AuthActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch(AuthActivity.class, link.setClass(app(), AuthActivity.class));
        Intent next = null;
        // Runs the app for at most 100 rounds of 100 ms, 10 s in all, until it starts an activity
        // after the token exchange.
        for (int i = 0; i < 100 && next == null; i++) {
            run(100);
            next = nextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return launch(HomeActivity.class, next);
    }

    /**
     * With submit set to true, setQuery runs the search as a press of the search key would.
     */
    private static AddContentActivity search(String words) {
        AddContentActivity screen = launch(AddContentActivity.class);
        onMain(() -> ((SearchView) screen.findViewById(R.id.search_view)).setQuery(words, true));
        return screen;
    }

    /** The result rows laid out. */
    private static List<View> results(AddContentActivity screen) {
        // Lists only rows attached as children, that is laid out, not every item of the adapter.
        RecyclerView list = screen.findViewById(R.id.result_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Finds the id by title and throws if no entry has that title.
     */
    private FeedEntry entry(String title) {
        return MyApp.getDatabase(app()).getItemStore().getEntry(account.id(),
                text("SELECT id FROM entry WHERE account_id = ? AND title = ?", account.id(), title).get(0));
    }

    /**
     * The first subscription whose title starts with the given text; get throws when none does.
     */
    private Subscription subscription(String title) {
        return MyApp.getDatabase(app()).getEntryStore().getSubscriptions(account).stream()
                .filter(sub -> sub.title().startsWith(title)).findFirst().get();
    }

    /**
     * Blocks until the marking completes; an observable that emits nothing ends with null.
     */
    private static void await(rx.Observable<?> marking) {
        marking.toBlocking().lastOrDefault(null);
    }

    /** Polls from the test's thread while the app runs, at most 10 s. */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        // Checks before each 100 ms run, at most 100 times; the assert then checks once more and
        // fails if it still does not hold.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            run(100);
        }
        assertTrue(condition.call());
    }

    /** The home list's groups with their unread counts. */
    private Map<String, Long> groups() {
        // The adapter is read on the main thread; LinkedHashMap keeps the list's order.
        return onMain(() -> {
            Map<String, Long> groups = new LinkedHashMap<>();
            for (ReadingGroup group : ((MainContentAdapter) ((RecyclerView) home.findViewById(R.id.account_content_list))
                    .getAdapter()).getCurrentItems()) {
                groups.put(group.getTitle(), group.getUnreadCount());
            }
            return groups;
        });
    }

    /** The server's subscriptions as the other client reads them: titles to folder labels. */
    private Map<String, List<String>> folders() throws IOException {
        Map<String, List<String>> folders = new HashMap<>();
        for (JsonElement sub : JsonParser.parseString(call("GET", "/v3/subscriptions", null)).getAsJsonArray()) {
            List<String> labels = new ArrayList<>();
            // Each title maps to the labels of its categories, in the order the server gives them.
            sub.getAsJsonObject().getAsJsonArray("categories").forEach(c -> labels.add(c.getAsJsonObject().get("label").getAsString()));
            folders.put(sub.getAsJsonObject().get("title").getAsString(), labels);
        }
        return folders;
    }

    /** Titles to ids of the stream's entries, as the other client reads them. */
    private Map<String, String> entryIds(String streamId, boolean unreadOnly) throws IOException {
        // If two items share a title, the later one's id is kept.
        Map<String, String> ids = new HashMap<>();
        for (JsonElement item : json(call("GET", "/v3/streams/contents?unreadOnly=" + unreadOnly + "&streamId="
                + encode(streamId), null)).getAsJsonArray("items")) {
            ids.put(item.getAsJsonObject().get("title").getAsString(), item.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /** A request of the other client; a redirect answers its Location. */
    private String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedly.url() + path).openConnection();
        // Redirects are not followed, so the authorize step's Location header can be returned.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // web is null only during the two auth requests in setUp.
        if (web != null) {
            connection.setRequestProperty("Authorization", "OAuth " + web);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // A body starting with a brace is sent as JSON; any other, such as the token request,
            // is sent as a form.
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() == 302) {
            return connection.getHeaderField("Location");
        }
        // Any status but 302 and 200 fails the test, with the request named in the message.
        assertEquals(method + " " + path, 200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
