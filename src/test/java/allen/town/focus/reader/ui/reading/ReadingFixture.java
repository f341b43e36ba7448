package allen.town.focus.reader.ui.reading;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.startWorkManager;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.localRss.OpmlManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local account made as the app makes it: an OPML file imported through OpmlManager, signed in through
 * AuthActivity's baseoauth link, its feeds served from 127.0.0.1 and synced by the account's SyncService.
 * The OPML holds a folder "News" with the feed "Alpha" and the top-level feed "Beta".
 */
final class ReadingFixture {
    static final long HOUR = 3600_000L;
    static final long DAY = 24 * HOUR;

    final HttpServer server;
    final Map<String, String> feeds = new ConcurrentHashMap<>();
    final long now = System.currentTimeMillis();
    Account account;

    ReadingFixture() throws Exception {
        // the database outlives a test here (one per JVM): start from no account
        for (Account old : MyApp.getDatabase(app()).getAccountStore().getAllAccounts()) {
            MyApp.getDatabase(app()).deleteAccountData(old.id());
        }
        startWorkManager();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = feeds.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Alpha: three entries (1 h, 1 day and 3 days old); Beta: two entries (2 h and 2 days old). */
    ReadingFixture twoFeeds() {
        feeds.put("/alpha.xml", rss("Alpha", "/alpha", item("Alpha one", "/a1", now - HOUR),
                item("Alpha two", "/a2", now - DAY - HOUR), item("Alpha three", "/a3", now - 3 * DAY)));
        feeds.put("/beta.xml", rss("Beta", "/beta", item("Beta one", "/b1", now - 2 * HOUR),
                item("Beta two", "/b2", now - 2 * DAY)));
        return this;
    }

    /** Imports the OPML, signs the account in through AuthActivity, then syncs it. */
    ReadingFixture signInAndSync() throws Exception {
        File opml = File.createTempFile("feeds", ".opml");
        Files.write(opml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"2.0\"><head><title>t</title></head><body>"
                + "<outline text=\"News\" title=\"News\">"
                + "<outline type=\"rss\" text=\"Alpha\" title=\"Alpha\" xmlUrl=\"" + url("/alpha.xml") + "\" htmlUrl=\"" + url("/alpha") + "\"/>"
                + "</outline>"
                + "<outline type=\"rss\" text=\"Beta\" title=\"Beta\" xmlUrl=\"" + url("/beta.xml") + "\" htmlUrl=\"" + url("/beta") + "\"/>"
                + "</body></opml>").getBytes(StandardCharsets.UTF_8));
        LoginActivity login = launch(LoginActivity.class);
        Account imported = onMain(() -> new OpmlManager(login).importOpml(Uri.fromFile(opml), null));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("allentown://baseoauth?code=111&a=111"));
        link.putExtra("account_key", imported);
        launch(AuthActivity.class, link);
        nextStartedActivity();
        account = MyApp.getDatabase(app()).getAccountStore().getAccountById(imported.id());
        sync();
        return this;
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
        try (Cursor c = MyApp.getDatabase(app()).getDatabase().query("SELECT id FROM entry WHERE account_id = ? AND title = ?", account.id(), title)) {
            if (!c.moveToFirst()) {
                throw new AssertionError("no entry " + title);
            }
            return MyApp.getDatabase(app()).getItemStore().getEntry(account.id(), c.getString(0));
        }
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
        boolean tapped = waitFor(() -> {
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
        try (Cursor c = MyApp.getDatabase(app()).getDatabase().query("SELECT COUNT(*) FROM entry WHERE account_id = ? AND " + where, all)) {
            c.moveToFirst();
            return c.getInt(0);
        }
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

    /**
     * Lets the app run until the condition holds, for up to 30 s of real time (the first list of a run loads
     * the ICU date patterns, which takes seconds here).
     */
    static boolean waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            if (onMain(condition)) {
                return true;
            }
            run(50);
        }
        return onMain(condition);
    }

    static void waitListed(ReadingGroupActivity activity, List<String> expected) {
        if (!waitFor(() -> listed(activity).equals(expected))) {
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

    void close() {
        server.stop(0);
    }

    static String item(String title, String path, long published) {
        return "<item><title>" + title + "</title><link>" + path + "</link><guid>" + path + "</guid>"
                + "<description>Summary of " + title + "</description><pubDate>" + rfc822(published) + "</pubDate></item>";
    }

    String rss(String title, String link, String... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(title).append("</title><link>").append(url(link)).append("</link><description>d</description>");
        for (String item : items) {
            sb.append(item.replace("<link>/", "<link>" + url("/")).replace("<guid>/", "<guid>" + url("/")));
        }
        return sb.append("</channel></rss>").toString();
    }

    static String rfc822(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return f.format(new Date(time));
    }
}
