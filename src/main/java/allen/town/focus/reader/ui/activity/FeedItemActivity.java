/*
 * Shows the latest entries of a feed picked from a search result before the user subscribes to it.
 * start passes the result in as an extra. onCreate resolves the current account, builds the
 * LocalRssSyncManager and launches one fetch on the io scheduler. The fetch downloads and parses
 * the feed and delivers the list to ResultAdapter on the main thread. Tapping a row opens the
 * entry's URL in a custom tab.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.feedly.FeedlyProvider;
import allen.town.focus.reader.api.feedly.FeedlySearchResponse;
import allen.town.focus.reader.api.localRss.LocalRssSyncManager;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.adapter.BindableViewHolder;
import allen.town.focus.reader.ui.adapter.ReactiveListAdapter;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedItemActivity extends ThemedActivity {

    /**
     * The animator's child 0 is shown while the fetch runs, and child 1 is shown once it succeeds
     * or fails.
     */
    @BindView(R.id.content_animator)
    ViewAnimator contentAnimator;
    @BindView(R.id.result_list)
    RecyclerView resultView;
    @BindView(R.id.container)
    View container;
    @BindView(R.id.progress_bar)
    View progressBar;

    @BindView(R.id.feed_title)
    TextView feedTitle;

    private ResultAdapter resultAdapter;
    private Account account;

    private FeedlyProvider feedlyClient;
    /**
     * Built from the current account in onCreate; it does both the download and the parsing.
     */
    public LocalRssSyncManager syncManager;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private rx.Subscription fetchSubscription;

    /**
     * Hands the list to the adapter, then switches the animator away from the loading child.
     */
    private void showResults(List<FeedEntry> searchResults) {
        resultAdapter.call(searchResults);
        contentAnimator.setDisplayedChild(1);
    }

    /**
     * An error also switches to child 1, so the loading view never stays up; the user sees a toast
     * over whatever the list holds.
     */
    private void showError(Throwable throwable) {
        contentAnimator.setDisplayedChild(1);
        Logger.error(throwable, "fetch feed entries");
        Toast.makeText(this, R.string.load_feed_failed, Toast.LENGTH_LONG).show();
    }

    public static void start(Activity activity, FeedlySearchResponse.FeedlySearchResult result) {
        Intent intent = new Intent(activity, FeedItemActivity.class);
        // onCreate reads the result back from the "item" extra, so both sides must use the same
        // key.
        intent.putExtra("item", result);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fake_anim);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_item);

        StatusBarHelper.apply(this);

        // Looks up the account whose id is saved as current; the sync manager and the Subscription
        // built below both use it.
        account = MyApp.getDatabase(this).getAccountStore().getAccountById(MyApp.getPrefs(this).currentAccount.getValue());
        resultAdapter = new ResultAdapter(this);
        resultView.setLayoutManager(new LinearLayoutManager(this));
        resultView.setAdapter(resultAdapter);
        syncManager = new LocalRssSyncManager(this, account);
        feedlyClient = new FeedlyProvider(this);

        contentAnimator.setDisplayedChild(0);

        // Provides the title at once, before any network work starts.
        FeedlySearchResponse.FeedlySearchResult parcel = getIntent().getParcelableExtra("item");

        feedTitle.setText(parcel.getTitle());

        // just(0) emits a single value, so the map runs the whole download and parse once, on an
        // io thread. An exception thrown inside it reaches showError on the main thread.
        fetchSubscription = Observable.just(0)
                .subscribeOn(Schedulers.io())
                .map(page -> fetchEntriesForResult(parcel, page))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, this::showError);
    }

    /**
     * Builds an in-memory Subscription from the search result's title and website, with an unread
     * count of 0, and passes it with the result to fetchFeedEntries for parsing.
     */
    private List fetchEntriesForResult(FeedlySearchResponse.FeedlySearchResult result, Integer ignored) {

        return fetchFeedEntries(result,
                Subscription.builder("01234", account.id())
                        .title(result.getTitle())
                        .website(result.getWebsite())
                        .unread(0)
                        .build());
    }

    private List<FeedEntry> fetchFeedEntries(FeedlySearchResponse.FeedlySearchResult result, Subscription subscription) {
        // All entries parsed in this call get this single timestamp as their sync time.
        Date syncTimestamp = new Date();
        // the feed id carries a prefix in front of the feed's URL
        List<FeedEntry> feedEntries = syncManager.parseEntries(syncManager.fetchFeed(
               result.getFeedId().substring(result.getFeedId().indexOf("http"))), subscription, syncTimestamp, false, 0L);
        return feedEntries;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops a fetch still in flight, so showResults or showError cannot run
        // after the activity is gone.
        if (fetchSubscription != null) {
            fetchSubscription.unsubscribe();
        }

    }


    /**
     * A list adapter of FeedEntry rows; showResults supplies the data through call.
     */
    public class ResultAdapter extends ReactiveListAdapter<FeedEntry, ResultAdapter.ResultViewHolder> {

        public ResultAdapter(Context context) {
            super(context);

            new PorterDuffColorFilter(ThemeUtils.getAttrColor(context, android.R.attr.textColorSecondary), PorterDuff.Mode.SRC_IN);
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from list_item_feed_item without being attached, so the
            // RecyclerView can add it itself.
            return new ResultViewHolder(getInflater().inflate(R.layout.list_item_feed_item, parent, false));
        }

        public class ResultViewHolder extends BindableViewHolder<FeedEntry> {
            @BindView(R.id.result_title)
            TextView titleView;
            @BindView(R.id.result_info)
            TextView info;

            public ResultViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(FeedEntry entry) {
                // The click listener is set again on every bind, so a recycled row opens the URL
                // of the entry it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CustomTabHelper.openUrl(FeedItemActivity.this, entry.url());
                    }
                });
                titleView.setText(entry.title());

                // The info line shows only the entry's formatted publish date.
                info.setText(DateFormatter.formatDate(FeedItemActivity.this, entry.published()));
            }
        }
    }
}
