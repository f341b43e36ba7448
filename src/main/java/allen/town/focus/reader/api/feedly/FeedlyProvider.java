/*
 * Implements the Feedly side of SyncApi on a Retrofit client over FeedlyApiService. Its OkHttp
 * interceptor adds an OAuth header from the current accessToken. On a 401, when a SyncService is
 * present, the interceptor renews the token once and retries. authenticate exchanges an
 * authorization code for a token, stores it in accessToken, fetches the profile and builds the
 * Account. The sync fetches page through streams/contents using continuation tokens and stamp each
 * entry with the account id, so they need an account first, either passed to the constructor or
 * set by authenticate.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.DateAdapter;
import allen.town.focus.reader.api.localRss.LocalRssSyncManager;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.AutoParcelAdapterFactory;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.PatternsCompat;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class FeedlyProvider implements SyncApi {

    /**
     * Read from the focus.feedly.url system property, which defaults to the public Feedly host. It
     * is also the prefix of the URL built by getAuthorizationUrl.
     */
    private final String baseUrl;

    /**
     * These are the fallback pair that getClientId and getClientSecret return when preferences do
     * not hold both a client id and a secret.
     */
    private final String appName = "YOUR_FEEDLY_CLIENT_ID";
    private final String defaultClientId = "YOUR_FEEDLY_CLIENT_SECRET";

    private Account account;

    /**
     * This field changes over time: onTokenReceived and the interceptor's renewal both replace it,
     * and authorize reads it on every request.
     */
    private AccessToken accessToken;
    private String clientId = "";
    private String clientSecret = "";
    private SyncService syncService;

    private final FeedlyApiService api;

    /**
     * Matches by suffix, so any user prefix works: "user/abc/tag/global.saved" returns true.
     * fetchLabels uses it to drop these tags.
     */
    public static boolean isSavedOrReadTag(String tag) {
        return tag.endsWith("global.saved") || tag.endsWith("global.read");
    }

    private final String subscriptionsScope = "https://cloud.feedly.com/subscriptions";

    /**
     * Also matches by suffix. updateSubscription uses it to send an empty label when the new
     * category name is one of these global streams.
     */
    public static boolean isAllOrUncategorizedTag(String tag) {
        return tag.endsWith("global.all") || tag.endsWith("global.must") || tag.endsWith("global.uncategorized");
    }

    /**
     * Leaves account and syncService null. Without a syncService, 401 responses come back with no
     * retry, and any call that reads account.id() needs authenticate to run first.
     */
    public FeedlyProvider(final Context context) {
        this(context, null, null);
    }

    public FeedlyProvider(final Context context, final Account account, SyncService syncService) {
        this.syncService = syncService;
        this.clientId = MyApp.getPrefs(context).articlePreferences.getClientId();
        this.clientSecret = MyApp.getPrefs(context).articlePreferences.getClientSecret();

        // A null account is accepted, but any account of another type is rejected before the
        // client is built.
        if(account != null && account.type() != Account.Type.FEEDLY) {
            throw new IllegalArgumentException("Account is not a Feedly one.");
        } else if(account != null) {
            this.account = account;
            this.accessToken = account.accessToken();
        }


        baseUrl = System.getProperty("focus.feedly.url", "https://feedly.com");
        Gson gsonConverter = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapterFactory(new AutoParcelAdapterFactory())
                .registerTypeAdapter(Date.class, new DateAdapter()).create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonConverter))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // authorize re-reads accessToken every time it is called, so the
                                // retry below picks up the renewed token.
                                Response response = chain.proceed(authorize(chain));

                                // If token is expired then refresh and retry
                                if (response.code() == 401 && syncService != null) {
                                    Logger.debug("Expired access token try to refresh again");
                                    // The first response must be closed before proceeding again on
                                    // the same chain.
                                    response.close();

                                    // Force new token
                                    accessToken = syncService.renewAccessToken();
                                    // There is only one retry: if this second request also returns
                                    // 401, that response goes back to the caller unchanged.
                                    return chain.proceed(authorize(chain));
                                }
                                return response;
                            }
                        })
                        .build()).build();

        api = retrofit.create(FeedlyApiService.class);
    }

    /**
     * Both values must be non-empty. If only one is set, the built-in pair is used instead.
     */
    private boolean hasCredentials() {
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret);
    }

    private Request authorize(Interceptor.Chain chain) {
        final Request original = chain.request();
        final Request.Builder builder = original.newBuilder();
        // With no token yet, as before authenticate completes, the request is sent without an
        // Authorization header.
        if(accessToken != null) {
            builder.addHeader("Authorization", "OAuth " + accessToken.accessToken()).build();
        }

        return builder.build();
    }

    /**
     * getAuthorizationUrl and the code exchange in authenticate both call this, so they agree as
     * long as the stored credentials do not change between the two steps.
     */
    private String getRedirectUri() {
        return hasCredentials() ? "urn:ietf:wg:oauth:2.0:oob" : "palabre://feedlyauth";
    }

    private String getClientId() {
        return hasCredentials() ? clientId : appName;
    }

    private String getClientSecret() {
        return hasCredentials() ? clientSecret : defaultClientId;
    }

    /**
     * Posts the marker and, on success, emits the marker's entry ids so the caller knows which
     * entries changed. If the post fails, its error propagates instead.
     */
    private Observable<String[]> sendReadMarker(final FeedlyReadMarker readMarker) {
        return api.postReadMarker(readMarker).flatMap((Void aVoid) -> Observable.just(readMarker.entryIds()));
    }

    public Observable<String[]> markRead(List<String> ids) {
        return sendReadMarker(FeedlyReadMarker.read(ids));
    }

    /**
     * The single-id variants emit the id itself rather than an array.
     */
    public Observable<String> starEntry(final String id) {

        return api.postReadMarker(FeedlyReadMarker.starred(id))
                .flatMap((Void v) -> Observable.just(id));

    }

    public Observable<String[]> starEntries(List<String> ids) {
        return sendReadMarker(FeedlyReadMarker.starred(ids));
    }

    public Observable<String[]> markUnread(List<String> ids) {
        return sendReadMarker(FeedlyReadMarker.unread(ids));
    }

    public Observable<String> unstarEntry(final String id) {
        return api.postReadMarker(FeedlyReadMarker.unstarred(id))
                .flatMap((Void v) -> Observable.just(id));
    }

    public Observable<String[]> unstarEntries(List<String> ids) {
        return sendReadMarker(FeedlyReadMarker.unstarred(ids));
    }

    public Observable onTokenReceived(FeedlyToken token) {
        // The token must be stored before fetchProfile runs so the interceptor can authorize that
        // request. The refresh token is kept for later renewals.
        accessToken = AccessToken.from(token.access_token(), token.refresh_token());
        return api.fetchProfile();
    }

    public Observable onProfileReceived(FeedlyProfile profile) {
        // The label prefers the email. If the email is empty, it tries "first last" when both
        // parts are present, then "@" plus the Twitter handle, then the full name. Example: an
        // empty email with name "Ann" and last name "Lee" gives "Ann Lee".
        String label = profile.getEmail();
        if(TextUtils.isEmpty(label)) {
            if (profile.getName() != null && profile.getLastName() != null) {
                label = profile.getName() + " " + profile.getLastName();
            } else if (profile.getTwitter() != null) {
                label = "@" + profile.getTwitter();
            } else if (profile.getFullName() != null) {
                label = profile.getFullName();
            }
        }

        account = Account.builder(Account.Type.FEEDLY)
                .accessToken(accessToken)
                .id(profile.getId())
                .label(label).build();

        return Observable.just(account);
    }

    @Override
    public AccessToken refreshAccessToken(AccessToken old) throws IOException {
        // Uses the same client id and secret selection as the authorization flow. Only the new
        // access token is taken from the response, and the old refresh token is kept.
        final FeedlyToken token =
                NetworkUtils.execute(api.refreshToken(old.refreshToken(), getClientId(),
                        getClientSecret(), "refresh_token"));
        return AccessToken.from(token.access_token(), old.refreshToken());
    }

    @Override
    public Observable<Account> login(Activity activity) {
        return null;
    }

    @Override
    public List<FeedEntry> fetchTagEntries(Account account, String subscriptionId) throws IOException {
        // Walks the pages until a response carries no continuation. The first request passes a
        // null continuation, and every entry is stamped with this provider's account id.
        final String streamId = subscriptionId;
        final ArrayList<FeedEntry> entries = ListUtils.newArrayList();

        FeedlyStream stream = null;
        do {
            stream = NetworkUtils.execute(api.fetchStreamContinuation(streamId, 1000, false,
                    stream != null ? stream.continuation() : null));
            for(FeedlyEntry entry : stream.items()) {
                entries.add(FeedEntry.builder(entry).accountId(this.account.id()).build());
            }
        } while(stream.continuation() != null);

        return entries;
    }

    public Observable<Account> authenticate(String code) {
        // Each step feeds the next: the code exchange, then onTokenReceived stores the token and
        // fetches the profile, then onProfileReceived builds the Account. The final "na" is sent
        // as the state field, and a failure at any step ends the chain with an error.
        return api.exchangeCodeForToken(code, getClientId(), getClientSecret(),
                getRedirectUri(), "authorization_code", "na")
                .flatMap((FeedlyToken token) -> onTokenReceived(token))
                .flatMap(profile -> onProfileReceived((FeedlyProfile) profile));
    }

    public Observable<Void> renameCategory(String id, String newName) {
        FeedlyLabel label = new FeedlyLabel();
        label.setLabel(newName);

        return api.renameCategory(id, label);
    }

    public Observable<Void> deleteCategory(String id) {
        return api.deleteCategory(id);
    }

    public Observable<Void> addSubscription(FeedlySubscription subscription) {
        return api.createSubscription(subscription);
    }

    public Observable<Void> updateSubscription(String id, String title, List<String> categoryIds, List<String> unused, String newCategoryLabel) {
        // Sends the subscription's full category list: each given id and, when newCategoryLabel is
        // set, one more category with id "user/<account id>/category/<label>". Example: account
        // "abc" with label "Tech" adds id "user/abc/category/Tech" labelled "Tech".
        FeedlySubscription sub = new FeedlySubscription();
        sub.setId(id);
        sub.setTitle(title);
        final ArrayList<FeedlySubscription.Categories> categories = new ArrayList<>();
        for(String categoryId : categoryIds){
            categories.add(new FeedlySubscription.Categories().setId(categoryId));
        }
        if(!TextUtils.isEmpty(newCategoryLabel)) {
            categories.add(new FeedlySubscription.Categories()
                    .setId("user/" + account.id() + "/category/" + newCategoryLabel)
                    .setLabel(isAllOrUncategorizedTag(newCategoryLabel) ? "" : newCategoryLabel));
        }
        sub.setCategories(categories);

        return api.updateSubscription(sub);
    }

    public Observable<Void> subscribeById(String id) {
        // Posts a body that sets only the id.
        return api.updateSubscription(new FeedlySubscription().setId(id));
    }

    public Observable<Subscription> deleteSubscription(final Subscription subscription) {
        return api.deleteSubscription(subscription.id()).map(result -> subscription);
    }

    public Observable<String[]> deleteSubscriptions(final List<String> ids) {
        // toList waits for every delete before the ids array is emitted, so the array appears only
        // when all deletes succeed. A single error fails the whole result.
        return Observable.from(ids)
                .flatMap(api::deleteSubscription)
                .toList()
                .map(result -> ids.toArray(new String[ids.size()]));
    }

    public Observable<FeedlySearchResponse> search(String query, boolean isLocalOnly) {
        // Search local rss feeds if valid IP address
        String id = MyApp.getPrefs(MyApp.getInstance()).currentAccount.getValue();
        Account acc = MyApp.getDatabase(MyApp.getInstance()).getAccountStore().getAccountById(id);
        // Because of operator precedence, this reads as (FreshRSS or TTRSS account, and the query
        // contains an IP address, and it starts with "http") or isLocalOnly. isLocalOnly alone
        // therefore forces the local search.
        if ((acc.type() == Account.Type.FRESHRSS || acc.type() == Account.Type.TTRSS) && PatternsCompat.IP_ADDRESS.matcher(query).find() && query.startsWith("http") || isLocalOnly) {
            LocalRssSyncManager localRssSyncManager = new LocalRssSyncManager(MyApp.getInstance(), acc);
            // searchFeed runs only when the Observable is subscribed. It emits one result and then
            // completes.
            return Observable.create(subscriber -> {
                subscriber.onNext(localRssSyncManager.searchFeed(query));
                subscriber.onCompleted();
            });
        } else {
            return api.searchFeeds(query, 100);
        }
    }

    public List<Category> fetchCategories() throws IOException {

        ArrayList<Category> labels = ListUtils.newArrayList();
        final List<Category> globalCategories = NetworkUtils.execute(api.getCategories());

        for(Category category : globalCategories) {
            // Each category is rebuilt with this provider's account id.
            labels.add(Category.from(category.id(), account.id(), category.label(), category.sortid(), null));
        }

        return labels;
    }

    public FeedlyReadOperations fetchReadMarkers(long newerThan) throws IOException {
        // A cutoff of zero or less fetches every read operation.
        if(newerThan > 0) {
            return NetworkUtils.execute(api.fetchReadOperationsSince(newerThan));
        } else {
            return NetworkUtils.execute(api.fetchReadOperations());
        }
    }

    public List<FeedEntry> fetchStarredEntries() throws IOException {
        // Pages through the saved tag stream up to 10000 entries at a time and marks every entry
        // starred. It includes read entries because unreadOnly is false.
        final String streamId = "user/" + account.id() + "/tag/" + "global.saved";
        final ArrayList<FeedEntry> entries = ListUtils.newArrayList();

        FeedlyStream stream = null;
        do {
            stream = NetworkUtils.execute(stream != null && stream.continuation() != null
                    ? api.fetchStreamContinuation(streamId, 10000, false, stream.continuation())
                    : api.fetchStream(streamId, 10000, false));
            for (FeedlyEntry entry : stream.items()) {
                entries.add(FeedEntry.builder(entry)
                        .accountId(account.id())
                        .starred(true)
                        .build());
            }
        } while (stream.continuation() != null);

        return entries;
    }

    public FeedEntryPage fetchAllEntries(long newerThan, String continuation) throws IOException {
        // Returns only one page. The caller passes null on the first call and then feeds back
        // FeedEntryPage.continuation to get the next page. The endpoint variant depends on whether
        // a continuation is given and whether newerThan is above zero. Example: continuation "c1"
        // with newerThan 0 calls fetchStreamContinuation. Only unread entries are requested.
        final String streamId = "user/" + account.id() + "/category/" + "global.all";

        final ArrayList<FeedEntry> entries = ListUtils.newArrayList();
        final FeedlyStream stream = NetworkUtils.execute(continuation != null
                ? newerThan > 0 ? api.fetchStreamFiltered(streamId, 1000, true, newerThan, continuation) : api.fetchStreamContinuation(streamId, 1000, true, continuation)
                : newerThan > 0 ? api.fetchStreamNewer(streamId, 1000, true, newerThan) : api.fetchStream(streamId, 1000, true));
        for(FeedlyEntry entry: stream.items()) {
            entries.add(FeedEntry.builder(entry)
                    .accountId(account.id())
                    .build());
        }

        return new FeedEntryPage(entries, stream.continuation());
    }

    public List<FeedEntry> fetchStreamEntries(String streamId, long newerThan) throws IOException {
        // Collects one stream's unread entries, choosing the endpoint variant the same way as
        // fetchAllEntries, and tags each entry with streamId as its subscription id. It stops when
        // no continuation remains or once at least 1000 entries are held. Example: pages of 600
        // and 600 stop after the second page with 1200 entries.
        final ArrayList<FeedEntry> entries = ListUtils.newArrayList();

        FeedlyStream stream = null;
        do {
            stream = NetworkUtils.execute(stream != null && stream.continuation() != null
                    ? newerThan > 0
                    ? api.fetchStreamFiltered(streamId, 1000, true, newerThan, stream.continuation())
                    : api.fetchStreamContinuation(streamId, 1000, true, stream.continuation())
                    : newerThan > 0
                    ? api.fetchStreamNewer(streamId, 1000, true, newerThan)
                    : api.fetchStream(streamId, 1000, true));
            for(FeedlyEntry entry: stream.items()) {
                entries.add(FeedEntry.builder(entry)
                        .accountId(account.id())
                        .subscriptionId(streamId)
                        .build());
            }
        } while(stream.continuation() != null && entries.size() < 1000);

        return entries;
    }

    public List<Subscription> fetchSubscriptions() throws IOException {

        ArrayList<Subscription> subscriptions = ListUtils.newArrayList();
        final List<Subscription> subs = NetworkUtils.execute(api.fetchSubscriptions());

        for(Subscription sub: subs) {
            final Subscription.Builder builder = Subscription.builder(sub).accountId(account.id());

            // An empty title falls back to the host parsed from the subscription id, or to the raw
            // id when no host is found.
            if(TextUtils.isEmpty(sub.title())) {
                final Uri uri = Uri.parse(sub.id());
                if(uri != null && !TextUtils.isEmpty(uri.getHost())) {
                    builder.title(uri.getHost());
                } else {
                    builder.title(sub.id());
                }
            }

            subscriptions.add(builder.build());
        }

        return subscriptions;
    }

    public List<Category> fetchLabels() throws IOException {
        final ArrayList<Category> labels = ListUtils.newArrayList();

        final List<Category> tags = NetworkUtils.execute(api.fetchTags());
        // A null tag list yields an empty result.
        if(tags != null) {
            for(Category tag: tags) {
                // Filter `saved` and `read marker` tag
                if(!isSavedOrReadTag(tag.id()) && !TextUtils.isEmpty(tag.label())) {
                    labels.add(Category.from(tag.id(), account.id(), tag.label(), tag.sortid(), null));
                }
            }
        }

        return labels;
    }

    /**
     * Built by plain string concatenation from baseUrl, the chosen client id and redirect URI, and
     * the subscriptions scope. The code this flow returns is what authenticate expects.
     */
    public String getAuthorizationUrl() {
        String authUrl = baseUrl + "/v3/auth/auth?"
                + "response_type=code" + "&"
                + "client_id=" + getClientId() + "&"
                + "redirect_uri=" + getRedirectUri() + "&"
                + "scope=" + subscriptionsScope;

        return authUrl;
    }

    /**
     * Holds one page from fetchAllEntries. A null continuation means there are no further pages.
     */
    protected static final class FeedEntryPage{

        final List<FeedEntry> entries;
        final String continuation;

        public FeedEntryPage(List<FeedEntry> entries, String continuation) {
            this.entries = entries;
            this.continuation = continuation;
        }
    }
}
