package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static allen.town.focus.reader.api.localRss.FeedServer.DAY;
import static allen.town.focus.reader.api.localRss.FeedServer.HOUR;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.api.localRss.OpmlManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.ui.HomeTest;
import allen.town.focus.reader.ui.activity.AuthActivity;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.adapter.EntryAdapter;
import allen.town.focus.reader.ui.adapter.MainContentAdapter;
import allen.town.focus.reader.ui.fragment.EntriesFragment;
import allen.town.focus.reader.util.DateFormatter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A local account made as the app makes it: an OPML file imported through OpmlManager, signed in through
 * AuthActivity's baseoauth link, its feeds served from 127.0.0.1 and synced by the account's SyncService.
 * The OPML holds a folder "News" with the feed "Alpha" and the top-level feed "Beta".
 */
final class ReadingFixture extends ExternalResource {
    FeedServer server;
    final long now = System.currentTimeMillis();
    Account account;

    /**
     * Before each test: no account (the database outlives a test here, one per JVM), then the two feeds
     * imported, signed in and synced.
     */
    @Override
    protected void before() throws Exception {
        startWorkManager(); // first: the last test's syncs end before its accounts are removed
        HomeTest.removeAllAccounts();
        server = new FeedServer();
        twoFeeds();
        signInAndSync();
    }

    @Override
    protected void after() {
        server.close();
    }

    /** Alpha: three entries (1 h, 1 day and 3 days old); Beta: two entries (2 h and 2 days old). */
    private void twoFeeds() {
        server.put("/alpha.xml", "application/rss+xml", rss("Alpha", "/alpha", item("Alpha one", "/a1", now - HOUR),
                item("Alpha two", "/a2", now - DAY - HOUR), item("Alpha three", "/a3", now - 3 * DAY)));
        server.put("/beta.xml", "application/rss+xml", rss("Beta", "/beta", item("Beta one", "/b1", now - 2 * HOUR),
                item("Beta two", "/b2", now - 2 * DAY)));
    }

    /** Imports the OPML, signs the account in through AuthActivity, then syncs it. */
    private void signInAndSync() throws Exception {
        File opml = File.createTempFile("feeds", ".opml");
        Files.write(opml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"2.0\"><head><title>t</title></head><body>"
                + "<outline text=\"News\" title=\"News\">"
                + "<outline type=\"rss\" text=\"Alpha\" title=\"Alpha\" xmlUrl=\"" + server.url("/alpha.xml") + "\" htmlUrl=\"" + server.url("/alpha") + "\"/>"
                + "</outline>"
                + "<outline type=\"rss\" text=\"Beta\" title=\"Beta\" xmlUrl=\"" + server.url("/beta.xml") + "\" htmlUrl=\"" + server.url("/beta") + "\"/>"
                + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        LoginActivity login = launch(LoginActivity.class);
        Account imported = onMain(() -> new OpmlManager(login).importOpml(Uri.fromFile(opml), null));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("allentown://baseoauth?code=111&a=111"));
        link.putExtra("account_key", imported);
        launch(AuthActivity.class, link);
        nextStartedActivity();
        account = MyApp.getDatabase(app()).getAccountStore().getAccountById(imported.id());
        sync();
    }

    void sync() {
        SyncService.forAccount(app(), account).sync();
        run(200);
    }

    List<Subscription> subscriptions() {
        return MyApp.getDatabase(app()).getEntryStore().getSubscriptions(account);
    }

    Subscription subscription(String title) {
        for (Subscription s : subscriptions()) {
            if (title.equals(s.title())) {
                return s;
            }
        }
        throw new AssertionError("no subscription " + title);
    }

    Category folder(String label) {
        for (Category c : MyApp.getDatabase(app()).getCategoryStore().getCategories(account)) {
            if (label.equals(c.label())) {
                return c;
            }
        }
        throw new AssertionError("no folder " + label);
    }

    /** Runs one of the app's marking chains (ArticleMarker) to its end. */
    static void await(rx.Observable<?> marking) {
        marking.toBlocking().lastOrDefault(null);
    }

    /** The stored entry with this title, read as the app reads one entry. */
    FeedEntry entry(String title) {
        List<String> ids = LocalFeeds.text("SELECT id FROM entry WHERE account_id = ? AND title = ?", account.id(), title);
        if (ids.isEmpty()) {
            throw new AssertionError("no entry " + title);
        }
        return MyApp.getDatabase(app()).getItemStore().getEntry(account.id(), ids.get(0));
    }

    /** How many calendar days the named entries' dates span (one list header each). */
    int distinctDays(String... titles) {
        Set<String> days = new HashSet<>();
        for (String title : titles) {
            days.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(entry(title).published()));
        }
        return days.size();
    }

    /** Those of the named entries published since local midnight, newest first. */
    List<String> publishedToday(String... titles) {
        List<String> today = new ArrayList<>();
        for (String title : titles) {
            if (DateFormatter.isSameDay(entry(title).published(), new Date())) {
                today.add(title);
            }
        }
        return today;
    }

    /** Taps the home list row of the named group once the list shows it. */
    static void tapHomeRow(HomeActivity home, String title) {
        boolean tapped = LocalFeeds.waitFor(30, () -> {
            RecyclerView list = home.findViewById(R.id.account_content_list);
            List<ReadingGroup> groups = ((MainContentAdapter) list.getAdapter()).getCurrentItems();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getTitle().equals(title) && list.findViewHolderForAdapterPosition(i) != null
                        && list.findViewHolderForAdapterPosition(i).itemView.isShown()) {
                    list.findViewHolderForAdapterPosition(i).itemView.performClick();
                    return true;
                }
            }
            return false;
        });
        if (!tapped) {
            throw new AssertionError("home shows no row " + title);
        }
        run(100);
    }

    /** Every view of the type under root. */
    static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    int count(String where, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = account.id();
        System.arraycopy(args, 0, all, 1, args.length);
        return LocalFeeds.count("SELECT COUNT(*) FROM entry WHERE account_id = ? AND " + where, all);
    }

    /** Opens the group as ReadingGroupActivity.startReadingGroup does from a list (home or folder screen). */
    ReadingGroupActivity open(ReadingGroup group) {
        Intent intent = new Intent(app(), ReadingGroupActivity.class);
        intent.putExtra("item", (Parcelable) group);
        intent.putExtra("account", account);
        intent.putExtra("invert_sub_screen", false);
        intent.putExtra("from_sub_screens", false);
        return launch(ReadingGroupActivity.class, intent);
    }

    static EntriesFragment entries(ReadingGroupActivity activity) {
        return onMain(() -> (EntriesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** The first laid-out list row that shows an entry. */
    static View firstRow(ReadingGroupActivity activity) {
        RecyclerView list = entries(activity).entriesList;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof EntryAdapter.EntryViewHolder) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The entry titles the list shows, in order (headers, ads and the footer left out). */
    static List<String> listed(ReadingGroupActivity activity) {
        return onMain(() -> {
            List<String> titles = new ArrayList<>();
            EntriesFragment fragment = (EntriesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment != null && fragment.entryAdapter != null) {
                for (EntryAdapter.Item item : fragment.entryAdapter.getItems()) {
                    if (item.entry != null) {
                        titles.add(item.entry.title());
                    }
                }
            }
            return titles;
        });
    }

    /** The header labels the list shows, in order. */
    static List<String> headers(ReadingGroupActivity activity) {
        return onMain(() -> {
            List<String> labels = new ArrayList<>();
            for (EntryAdapter.Item item : entries(activity).entryAdapter.getItems()) {
                if (item.header) {
                    labels.add(item.label);
                }
            }
            return labels;
        });
    }

    /** Waits up to 30 s of real time for the list (the first list of a run loads the ICU date patterns, which takes seconds here). */
    static void waitListed(ReadingGroupActivity activity, List<String> expected) {
        if (!LocalFeeds.waitFor(30, () -> listed(activity).equals(expected))) {
            throw new AssertionError("expected " + expected + " but the list shows " + listed(activity));
        }
    }

    static void setPref(int key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        String name = app().getString(key);
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            editor.putString(name, (String) value);
        }
        editor.commit();
    }

    static String item(String title, String path, long published) {
        return "<item><title>" + title + "</title><link>" + path + "</link><guid>" + path + "</guid>"
                + "<description>Summary of " + title + "</description><pubDate>" + rfc822(published) + "</pubDate></item>";
    }

    String rss(String title, String link, String... items) {
        String[] linked = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            linked[i] = items[i].replace("<link>/", "<link>" + server.url("/")).replace("<guid>/", "<guid>" + server.url("/"));
        }
        return FeedServer.rss(title, server.url(link), null, linked);
    }

    private static String rfc822(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return f.format(new Date(time));
    }
}
