/*
 * Lets the user search Feedly for feeds and subscribe to them for the current account. A query
 * comes from typing, from a tapped topic or from the launching intent, and goes to search. search
 * tries one search mode and falls back to the other when the first fails or finds nothing, and the
 * results land in ResultAdapter. Each row checks its feed id against subscribedFeedIds, a set
 * loaded from the database in onCreate and grown after each successful subscribe. A new query
 * cancels the pending one through searchSubscription, which onDestroy also cancels.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.api.feedly.FeedlyProvider;
import allen.town.focus.reader.api.feedly.FeedlySearchResponse;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.livecolor.view.LiveEditText;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.service.WorkScheduler;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.adapter.BindableViewHolder;
import allen.town.focus.reader.ui.adapter.ReactiveListAdapter;
import allen.town.focus.reader.util.LogoLoader;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.bumptech.glide.Glide;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class AddContentActivity extends ThemedActivity {

    @BindView(R.id.container)
    View container;
    @BindView(R.id.content_animator)
    ViewAnimator contentAnimator;
    @BindView(R.id.progress_bar)
    View progressBar;
    @BindView(R.id.result_list)
    RecyclerView resultView;
    @BindView(R.id.search_view)
    SearchView searchView;
    @BindView(R.id.topic_list)
    RecyclerView topicListView;

    private FeedlyProvider feedlySearch;
    private ResultAdapter resultAdapter;
    /**
     * Sync backend for the current account, set in onCreate and used by ResultAdapter.subscribe to
     * add feeds.
     */
    public SyncService feedService;
    private Account account;
    /**
     * Starts as an empty subscription so search and onDestroy can unsubscribe it before any search
     * has run.
     */
    private rx.Subscription searchSubscription = Subscriptions.empty();
    /**
     * Feed ids the account already follows: filled by loadSubscriptions, extended by onSubscribed
     * and read by isFeedSubscribed when a row is bound.
     */
    private HashSet<String> subscribedFeedIds = new HashSet<>();

    /**
     * Rows for search results; the activity hands each result list to it through call.
     */
    public class ResultAdapter extends ReactiveListAdapter<FeedlySearchResponse.FeedlySearchResult, ResultAdapter.ResultViewHolder> {

        public ResultAdapter(Context context) {
            super(context);
            Drawable icon;
            int color = ThemeUtils.getAttrColor(context, android.R.attr.textColorSecondary);
            final PorterDuffColorFilter iconColorFilter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            Resources r = context.getResources();
            // mutate gives this adapter its own drawable state, so the colour filter below doesn't
            // tint other users of the same resource icon.
            icon = r.getDrawable(R.drawable.ic_action_feed).mutate();
            icon.setColorFilter(iconColorFilter);
            placeholderIcon = icon;
        }

        /**
         * Passed to LogoLoader as the placeholder image for each row.
         */
        public final Drawable placeholderIcon;

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(getInflater().inflate(R.layout.list_item_search_result, parent, false));
        }

        /**
         * The subscribe container's tag holds the result currently bound to the row. Both click
         * listeners read it at click time, so a recycled row always acts on its latest result
         * rather than the one it was created for.
         */
        public class ResultViewHolder extends BindableViewHolder<FeedlySearchResponse.FeedlySearchResult> {

            @BindView(R.id.result_image)
            ImageView image;
            @BindView(R.id.subscribe)
            ImageButton subscribe;
            @BindView(R.id.subscribe_container)
            ViewAnimator subscribeContainer;
            @BindView(R.id.subscribe_done)
            ImageView subscribeDone;
            @BindView(R.id.result_title)
            TextView titleView;
            @BindView(R.id.result_description)
            TextView description;
            @BindView(R.id.result_info)
            TextView info;

            public ResultViewHolder(View view) {
                super(view);
                ThemeUtils.tintIcon(subscribe);
                ThemeUtils.tintIcon(subscribeDone);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeedItemActivity.start(AddContentActivity.this,
                                (FeedlySearchResponse.FeedlySearchResult) subscribeContainer.getTag());
                    }
                });
                subscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Child 1 stays shown while the request runs; onSubscribed moves to child
                        // 2 and onSubscribeError back to child 0.
                        subscribeContainer.setDisplayedChild(1);
                        String feedId = (String) ((FeedlySearchResponse.FeedlySearchResult) subscribeContainer.getTag()).getFeedId();
                        subscribe(subscribeContainer, feedId);
                    }
                });
            }

            @Override
            public void bind(FeedlySearchResponse.FeedlySearchResult result) {
                LogoLoader.loadLogoWithFallbacks(itemView.getContext(), Glide
                        .with(itemView.getContext()), result.getWebsite(), result.getVisualUrl(),
                        placeholderIcon, image, true, false, false);
                description.setText(result.getDescription());
                description.setVisibility(TextUtils.isEmpty(result.getDescription()) ? View.GONE : View.VISIBLE);
                titleView.setText(result.getTitle());
                info.setText(result.getInfo(itemView.getContext()));
                // Set before the state check so that clicks and subscribe callbacks can tell which
                // result this row now shows.
                subscribeContainer.setTag(result);
                // Child 2 marks a feed that is already followed and child 0 offers the subscribe
                // button; a row recycled during a request is reset here too.
                if (isFeedSubscribed(result.getFeedId())) {
                    subscribeContainer.setDisplayedChild(2);
                } else {
                    subscribeContainer.setDisplayedChild(0);
                }
            }
        }

        /**
         * The result is read from the tag when the call starts, while feedId stays fixed, so
         * onSubscribed can tell whether the row still shows the same feed. The request runs on the
         * io scheduler and both outcomes are handled on the main thread.
         */
        public void subscribe(final ViewAnimator viewAnimator, final String feedId) {
            FeedlySearchResponse.FeedlySearchResult searchResult =
                    (FeedlySearchResponse.FeedlySearchResult) viewAnimator.getTag();
            feedService.subscribe(searchResult.getFeedId(),
                    searchResult.getTitle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public final void call(Void aVoid) {
                            onSubscribed(viewAnimator, aVoid, feedId);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public final void call(Throwable throwable) {
                            onSubscribeError(viewAnimator, searchResult, throwable);
                        }
                    });
        }

        public void onSubscribeError(ViewAnimator viewAnimator, FeedlySearchResponse.FeedlySearchResult searchResult, Throwable error) {
            viewAnimator.setDisplayedChild(0);
            UiHelper.showSnack(AddContentActivity.this,
                    getString(R.string.subscribe_failed, searchResult.getTitle()), 0);
        }

        public void onSubscribed(ViewAnimator viewAnimator, Void v, String feedId) {
            // Asks WorkScheduler to sync the account once the feed has been added.
            WorkScheduler.startSyncForAccount(AddContentActivity.this, account);
            // Example: the user subscribes to feed A, then scrolls so the row shows feed B before
            // the call returns. The ids differ, so B's row is left alone, while A is still
            // recorded in the set and its row shows done when bound again.
            if (feedId.equals(((FeedlySearchResponse.FeedlySearchResult) viewAnimator.getTag()).getFeedId())) {
                viewAnimator.setDisplayedChild(2);
            }
            subscribedFeedIds.add(feedId);
        }
    }

    /**
     * Shows a fixed grid of topic names; tapping one submits it as a query through the search
     * view.
     */
    public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {

        private final LayoutInflater inflater;
        /**
         * The tapped row's tag is its adapter position, set in onBindViewHolder, and it indexes a
         * topic array built the same way. Submitting with true fires onQueryTextSubmit, which
         * starts a search.
         */
        private final View.OnClickListener topicClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SearchView topicSearchView = searchView;
                String[] topics = loadTopics(topicSearchView.getContext());
                Object obj = v.getTag();
                topicSearchView.setQuery(topics[(Integer) obj], true);
            }
        };

        protected TopicAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // loadTopics returns 13 names, so the grid always has 13 cells.
            return loadTopics(searchView.getContext()).length;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String topic = loadTopics(searchView.getContext())[position];
            holder.bind(topic);
            // The position tag is refreshed on each bind because holders are reused for other
            // positions.
            holder.setPosition(position);
        }

        @Override
        public TopicAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viweType) {
            View rootView = inflater.inflate(R.layout.list_item_search_topic, parent, false);
            rootView.setOnClickListener(topicClickListener);
            return new ViewHolder(rootView);
        }

        /**
         * Built anew on each call from string resources; the order fixes which topic each position
         * maps to.
         */
        private String[] loadTopics(Context context) {
            return new String[]{
                    context.getString(R.string.topic_tech),
                    context.getString(R.string.topic_design),
                    context.getString(R.string.topic_news),
                    context.getString(R.string.topic_software),
                    context.getString(R.string.topic_game),
                    context.getString(R.string.topic_health),
                    context.getString(R.string.topic_marketing),
                    context.getString(R.string.topic_business),
                    context.getString(R.string.topic_science),
                    context.getString(R.string.topic_comics),
                    context.getString(R.string.topic_education),
                    context.getString(R.string.topic_travel),
                    MyApp.getInstance().getString(R.string.topic_food)
            };
        }

        public class ViewHolder extends BindableViewHolder<String> {

            private final ImageView icon;
            private final TextView label;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                label = (TextView) itemView.findViewById(R.id.label);
                // SRC_IN keeps the icon's shape and replaces its colour with the theme icon
                // colour.
                icon.setColorFilter(ThemeUtils.getIconColor(itemView.getContext()), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void bind(String name) {
                label.setText(name);
            }

            public void setPosition(int pos) {
                itemView.setTag(pos);
            }
        }
    }

    /**
     * Second attempt, with search mode true, used by the fallbacks in onSearchResult and
     * onSearchFailed; its outcome is shown as is, with no further retry.
     */
    private rx.Subscription createSearch(String query) {
        return feedlySearch.search(query, true)
                .map(FeedlySearchResponse::getResults)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showResults(result),
                        error -> onSearchError(error));
    }

    private void tintSearchCursor() {
        // Uses appcompat's own id for the query field so the cursor drawable goes on the search
        // view's text box.
        EditText editText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        LiveEditText.setCursorDrawable(editText);
    }

    /**
     * Looks up the text field by its id. If the view found is not a TextView, the size is
     * left unchanged.
     */
    private void styleSearchText() {
        // Looks up the id by name in the package of the search view's context rather than through
        // appcompat's R class.
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("search_src_text", "id", searchView.getContext().getPackageName());
        View view = searchView.findViewById(id);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextSize(16f);
        }
    }

    /**
     * Collects the feed ids of all stored subscriptions for the account into subscribedFeedIds: a
     * local subscription's id is its own, its feed is known by its URL.
     */
    private void loadSubscriptions(Account account) {
        List<Subscription> subscriptions = MyApp.getDatabase(this).getEntryStore().getSubscriptions(account);
        if (subscriptions.size() > 0) {
            for (Iterator<Subscription> iter = subscriptions.iterator();
                 iter.hasNext(); ) {
                Subscription subscription = iter.next();
                // For LOCALRSS accounts the feed URL is stored, and for other types the
                // subscription id; search results' feed ids are compared against these values.
                subscribedFeedIds.add(account.type() == Account.Type.LOCALRSS ? subscription.feedUrl() : subscription.id());
            }
        }
    }

    private void applyIntentQuery() {
        // The intent's data string wins over shared EXTRA_TEXT; if both are empty, nothing is
        // searched.
        String query = getIntent().getDataString();
        if (TextUtils.isEmpty(query)) {
            query = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        }
        if (!TextUtils.isEmpty(query)) {
            // The text is trimmed and submitted, which calls search through the query listener.
            searchView.setQuery(query.trim(), true);
        }
    }

    private boolean isFeedSubscribed(String feedId) {
        // Walks the set comparing with equals; an id not in the set yields false, so the row shows
        // the subscribe button.
        for (Iterator<String> iter = subscribedFeedIds.iterator();
             iter.hasNext(); ) {
            String subFeed = iter.next();
            if (subFeed.equals(feedId)) {
                return true;
            }
        }
        return false;
    }

    private void onSearchResult(String query, Object result) {
        // Trace: search("tech") runs mode false. An empty list leads to createSearch, whose
        // results go to showResults. A non-empty list is shown at once and the fallback is
        // skipped.
        List<FeedlySearchResponse.FeedlySearchResult> results = (List<FeedlySearchResponse.FeedlySearchResult>) result;
        // Nothing found: search again with the other search mode
        if (results.size() == 0) {
            searchSubscription = createSearch(query);
            return;
        }
        contentAnimator.setDisplayedChild(2);
        resultAdapter.call(results);
    }

    private void onSearchFailed(String query, Throwable error) {
        // A failed first attempt is also retried with the other mode, the same fallback as for an
        // empty result.
        Logger.debug("feedly parse error");
        searchSubscription = createSearch(query);
    }

    private void showResults(Object result) {
        contentAnimator.setDisplayedChild(2);
        resultAdapter.call((List<FeedlySearchResponse.FeedlySearchResult>) result);
    }

    private void onSearchError(Throwable error) {
        // Leaves the loading view so the progress state doesn't stay up; the list keeps whatever
        // it showed before.
        contentAnimator.setDisplayedChild(2);
        Logger.error(error, "search");
    }

    public void search(String query) {
        // Moving focus to the container takes it away from the search field.
        container.requestFocus();
        // Child 1 is the loading state until a callback switches to child 2.
        contentAnimator.setDisplayedChild(1);
        // Cancels any earlier request so a slower old response can't replace the results of this
        // query.
        searchSubscription.unsubscribe();
        searchSubscription = feedlySearch.search(query, false)
                .map(FeedlySearchResponse::getResults)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onSearchResult(query, result),
                        error -> onSearchFailed(query, error));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content);

        StatusBarHelper.apply(AddContentActivity.this);
        // The account id comes from the current-account preference. With no matching account, the
        // screen closes before any view or service is set up, and onDestroy still unsubscribes the
        // initial empty subscription.
        account = MyApp.getDatabase(this).getAccountStore().getAccountById(MyApp.getPrefs(this).currentAccount.getValue());
        if (account == null) {
            finish();
            return;
        }
        loadSubscriptions(account);
        View rootLayout = findViewById(R.id.container);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Bottom padding follows the keyboard or navigation bar inset so the lists stay
                // above them; the insets are returned unconsumed for child views.
                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), imeInsets.bottom);
                return insets;
            }
        });
        // Must be set before any row can be subscribed, since ResultAdapter.subscribe reads it.
        feedService = SyncService.forAccount(this, account);
        feedlySearch = new FeedlyProvider(this);

        // Topics are laid out two per row.
        topicListView.setLayoutManager(new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false));
        topicListView.setAdapter(new TopicAdapter(this));

        resultAdapter = new ResultAdapter(this);
        resultView.setLayoutManager(new LinearLayoutManager(this));
        resultView.setAdapter(resultAdapter);

        searchView.setIconifiedByDefault(false);
        styleSearchText();
        tintSearchCursor();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning false leaves SearchView's own submit handling in place after the
                // search starts.
                return false;
            }
        });
        // Runs last so that the listener, the adapters and the Feedly provider already exist when
        // an intent query is submitted.
        applyIntentQuery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops delivery of a pending search so no callback touches the views of a destroyed
        // activity.
        searchSubscription.unsubscribe();
    }
}
