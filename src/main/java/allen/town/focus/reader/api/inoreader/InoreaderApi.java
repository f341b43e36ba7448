/*
 * Connects the app to Inoreader: it builds the authorization URL, turns the OAuth redirect code
 * into an account, refreshes tokens, and reads streams, unread ids, tags, preferences and
 * subscriptions, while writes (read and starred state, tags, subscriptions) go to a GrClient. One
 * OkHttp client backs both the Retrofit InoreaderService at the base URL and the GrApi under
 * reader/api/0/. Its interceptor adds the bearer token and retries once after a 401 or 403. The
 * accessToken field is shared state: login(code) sets it, the interceptor reads it on each request
 * and replaces it after a renewal. Paged reads follow the continuation token until the server
 * returns none.
 */
package allen.town.focus.reader.api.inoreader;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.Gr.GrApi;
import allen.town.focus.reader.api.Gr.GrClient;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.AutoParcelAdapterFactory;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Inoreader client: OAuth sign-in plus the Google Reader dialect under reader/api/0/. The base URL
 * is the system property "focus.inoreader.url" (default the public service).
 */
public class InoreaderApi implements SyncApi {
    /**
     * The id goes out with the token exchange, the token refresh and the authorization URL; the
     * secret goes only with the two token calls.
     */
    private static final String CLIENT_ID = "YOUR_INOREADER_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_INOREADER_CLIENT_SECRET";
    /**
     * Sent both in the authorization URL and in the code exchange, so the two steps carry the same
     * value.
     */
    private static final String REDIRECT_URI = "allentown://inoreaderoauth";
    /**
     * READ_TAG is excluded from unread reads and is added or removed when marking read or unread;
     * STARRED_TAG is the stream getStreamContents reads and the tag the star methods set.
     */
    private static final String READ_TAG = "user/-/state/com.google/read";
    private static final String STARRED_TAG = "user/-/state/com.google/starred";

    /**
     * Every path, the authorization URL included, is appended to this value, and Retrofit rejects
     * a base URL without a trailing slash, so it must end with one.
     */
    private final String baseUrl = System.getProperty("focus.inoreader.url", "https://www.inoreader.com/");
    private final Account.Type type;
    private final SyncService syncService;
    /**
     * Null on a sign-in instance until login(code) sets it; while it is null, requests go out with
     * no Authorization header.
     */
    private AccessToken accessToken;
    private InoreaderService service;
    private GrClient grClient;

    /**
     * Sign-in side: the type (INOREADER or INOREADER2) is the type of the account login(code) creates.
     */
    public InoreaderApi(Account.Type type) {
        this.type = type;
        // With no SyncService the interceptor never retries after a 401 or 403, and GrClient is
        // handed null.
        this.syncService = null;
        init();
    }

    /**
     * Sync side: starts from the account's stored token and lets the interceptor renew it through
     * the SyncService.
     */
    public InoreaderApi(Account account, SyncService syncService) {
        this.type = account.type();
        this.syncService = syncService;
        this.accessToken = account.accessToken();
        init();
    }

    interface InoreaderService {
        @FormUrlEncoded
        @POST("oauth2/token")
        Observable<InoreaderToken> exchangeCode(@Field("code") String code,
                                                @Field("redirect_uri") String redirectUri,
                                                @Field("client_id") String clientId,
                                                @Field("client_secret") String clientSecret,
                                                @Field("scope") String scope,
                                                @Field("grant_type") String grantType);

        @FormUrlEncoded
        @POST("oauth2/token")
        Call<InoreaderToken> refreshToken(@Field("client_id") String clientId,
                                          @Field("client_secret") String clientSecret,
                                          @Field("grant_type") String grantType,
                                          @Field("refresh_token") String refreshToken);

        @GET("reader/api/0/user-info")
        Observable<JsonObject> getUserInfo();

        /**
         * Reading list minus read items, up to 1000 per page; ot takes seconds and c the previous
         * page's continuation.
         */
        @GET("reader/api/0/stream/contents?xt=user/-/state/com.google/read&n=1000&output=json")
        Call<InoreaderStreamContent> getUnreadStream(@Query("ot") Long newerThanSeconds,
                                                     @Query("c") String continuation);

        @GET("reader/api/0/stream/contents/{streamId}?n=1000&output=json")
        Call<InoreaderStreamContent> getStream(@Path("streamId") String streamId,
                                               @Query("xt") String excludeTarget,
                                               @Query("c") String continuation);

        /**
         * Ids only, up to 5000 per page, of the unread reading list; getAllItemIds converts them
         * to the long form.
         */
        @GET("reader/api/0/stream/items/ids?s=user/-/state/com.google/reading-list&xt=user/-/state/com.google/read&n=5000&output=json")
        Call<InoreaderItemsIds> getUnreadItemIds(@Query("c") String continuation);

        @GET("reader/api/0/subscription/list?output=json")
        Call<InoreaderSubscriptionsList> getSubscriptionList();

        @GET("reader/api/0/tag/list?output=json&types=1")
        Call<InoreaderTags> getTagList();

        @GET("reader/api/0/preference/stream/list?output=json")
        Call<InoreaderPrefs> getStreamPreferences();
    }

    /**
     * Builds the shared client and both services; it must run after syncService is assigned,
     * because GrClient is given that value here.
     */
    private void init() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // authorize starts from chain.request(), the request as it reached this
                        // interceptor, so the retry carries only the fresh token.
                        Response response = chain.proceed(authorize(chain));
                        // token is expired try to renew it once
                        if ((response.code() == 401 || response.code() == 403) && syncService != null) {
                            Logger.warn("Expired access token try to refresh again");
                            // The failed response is closed before the second proceed so its
                            // connection is released.
                            response.close();
                            // The renewed token replaces the shared field, so later requests use
                            // it as well; only one retry is made, and a second 401 or 403 goes
                            // back to the caller.
                            accessToken = syncService.renewAccessToken();
                            response = chain.proceed(authorize(chain));
                        }
                        return response;
                    }
                }).build();
        // The Date reader turns seconds into milliseconds, e.g. 1000 becomes a Date of 1,000,000
        // ms.
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .registerTypeAdapterFactory(new AutoParcelAdapterFactory())
                        // unix timestamps in seconds
                        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) ->
                                new Date(json.getAsLong() * 1000))
                        .create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client);
        // The builder is reused and baseUrl replaces its previous value, so the service targets
        // the root and GrApi the reader/api/0/ prefix, both over the same authorizing client.
        service = builder.baseUrl(baseUrl).build().create(InoreaderService.class);
        grClient = new GrClient(syncService, builder.baseUrl(baseUrl + "reader/api/0/").build().create(GrApi.class));
    }

    private Request authorize(Interceptor.Chain chain) {
        Request.Builder builder = chain.request().newBuilder();
        if (accessToken != null) {
            builder.addHeader("Authorization", "Bearer " + accessToken.accessToken());
        }
        return builder.build();
    }

    /**
     * Only the redirect URI, the scope and the caller's state are URI-encoded; the scope "read
     * write" goes out as read%20write.
     */
    public String getAuthenticationUrl(String state) {
        return baseUrl + "oauth2/auth?"
                + "client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
                + "&response_type=code"
                + "&scope=" + Uri.encode("read write")
                + "&state=" + Uri.encode(state);
    }

    /**
     * Exchanges the code of the OAuth redirect for a token, then reads the user to build the account.
     */
    public Observable<Account> login(String code) {
        // Sends an empty scope and grant type authorization_code; getUserInfo runs only after the
        // token reply succeeds.
        return service.exchangeCode(code, REDIRECT_URI, CLIENT_ID, CLIENT_SECRET, "", "authorization_code")
                .flatMap(token -> {
                    // Setting the field before getUserInfo is subscribed lets the interceptor
                    // attach this token to that request.
                    accessToken = AccessToken.from(token.access_token(), token.refresh_token());
                    return service.getUserInfo();
                })
                .map(user -> {
                    String userId = user.get("userId").getAsString();
                    // The label falls back from userEmail to userName when the email is missing or
                    // empty, and stays empty if neither is present.
                    String label = user.has("userEmail") ? user.get("userEmail").getAsString() : "";
                    if (TextUtils.isEmpty(label) && user.has("userName")) {
                        label = user.get("userName").getAsString();
                    }
                    // The id joins the user id and the type name, e.g. userId 1001 with INOREADER
                    // gives 1001_INOREADER, so the two types yield separate accounts for one user.
                    return Account.builder(type)
                            .accessToken(accessToken)
                            .id(userId + "_" + type.name())
                            .label(label)
                            .build();
                });
    }

    /**
     * Inoreader signs in through the browser (getAuthenticationUrl, then login(code)), not here.
     */
    @Override
    public Observable<Account> login(Activity activity) {
        return Observable.error(new UnsupportedOperationException("Inoreader signs in through OAuth"));
    }

    @Override
    public AccessToken refreshAccessToken(AccessToken token) throws IOException {
        InoreaderToken newToken = NetworkUtils.execute(service.refreshToken(CLIENT_ID, CLIENT_SECRET,
                "refresh_token", token.refreshToken()));
        Logger.info("New access token received");
        // When the reply carries no refresh token, the old one is kept so later refreshes still
        // have one.
        return AccessToken.from(newToken.access_token(),
                newToken.refresh_token() != null ? newToken.refresh_token() : token.refreshToken());
    }

    /**
     * Loads every unread id first, across all pages of getAllItemIds, then every page of the tag
     * stream; an entry is marked unread only if its id is in that set, which is why the ids must
     * be in long form.
     */
    @Override
    public List<FeedEntry> fetchTagEntries(Account account, String streamId) throws IOException {
        List<FeedEntry> result = ListUtils.newArrayList();
        // A tag holds read items too, so each item keeps the server's read state.
        Set<String> unreadIds = new HashSet<>(getAllItemIds());
        // The first request goes out with no continuation, each later one with the previous
        // page's, until a page returns none.
        InoreaderStreamContent page = null;
        do {
            page = NetworkUtils.execute(service.getStream(streamId, null, page != null ? page.continuation() : null));
            for (InoreaderEntry entry : page.items()) {
                result.add(FeedEntry.builder(entry)
                        .accountId(account.id())
                        .unread(unreadIds.contains(entry.getId()))
                        .build());
            }
        } while (page.continuation() != null);
        return result;
    }

    /**
     * Ids of every unread item, in the long form the stream items carry.
     */
    public List<String> getAllItemIds() throws IOException {
        List<String> result = ListUtils.newArrayList();
        InoreaderItemsIds page = null;
        do {
            page = NetworkUtils.execute(service.getUnreadItemIds(page != null ? page.continuation() : null));
            // A page without itemRefs adds nothing, but its continuation is still followed.
            if (page.itemRefs() != null) {
                for (InoreaderItemRef ref : page.itemRefs()) {
                    try {
                        // A decimal id becomes the long hex form padded to 16 digits, e.g. 255
                        // gives tag:google.com,2005:reader/item/00000000000000ff; a negative value
                        // prints its 64-bit two's complement.
                        result.add(String.format("tag:google.com,2005:reader/item/%016x", Long.parseLong(ref.id())));
                    } catch (NumberFormatException e) {
                        // An id that does not parse as a decimal long is kept as it came.
                        result.add(ref.id());
                    }
                }
            }
        } while (page.continuation() != null);
        return result;
    }

    /**
     * One page of the unread reading list; timestampUsec is in microseconds, 0 for everything.
     */
    public InoreaderStreamContent getReadStreamSince(long timestampUsec, String continuation) throws IOException {
        // Microseconds become whole seconds, e.g. 1,500,000,000,000,000 gives 1,500,000,000; zero
        // or less sends no ot, so the whole unread list comes back.
        return NetworkUtils.execute(service.getUnreadStream(timestampUsec > 0 ? timestampUsec / 1000000 : null,
                continuation));
    }

    /**
     * One page of a feed's unread items.
     */
    public InoreaderStreamContent getStreamPage(String subscriptionId, String continuation) throws IOException {
        // Excludes READ_TAG, so only the feed's unread items come back.
        return NetworkUtils.execute(service.getStream(subscriptionId, READ_TAG, continuation));
    }

    /**
     * One page of the starred items.
     */
    public InoreaderStreamContent getStreamContents(String continuation) throws IOException {
        // Nothing is excluded, so starred items come back whether read or not.
        return NetworkUtils.execute(service.getStream(STARRED_TAG, null, continuation));
    }

    /**
     * Index 0 holds the tags (type "tag"), index 1 every tag list entry with its sortid.
     */
    @SuppressWarnings("unchecked")
    public List<Category>[] getCategories(Account account) throws IOException {
        List<Category> tags = ListUtils.newArrayList();
        List<Category> sorted = ListUtils.newArrayList();
        InoreaderTags tagList = NetworkUtils.execute(service.getTagList());
        if (tagList != null && tagList.getTags() != null) {
            for (InoreaderTag t : tagList.getTags()) {
                if ("tag".equals(t.getType())) {
                    // The title is the text after the last slash, e.g. user/1001/label/Tech gives
                    // Tech; an id without a slash is used whole, since lastIndexOf returns -1.
                    String title = t.getId().substring(t.getId().lastIndexOf("/") + 1);
                    tags.add(Category.from(t.getId(), account.id(), title, ""));
                }
                // Added for every entry, folders included, with the full id as the title and the
                // server's sortid.
                sorted.add(Category.from(t.getId(), account.id(), t.getId(), t.getSortId(), null));
            }
        }
        // A raw generic array, hence the suppressed unchecked warning; callers read index 0 and 1.
        return new List[]{tags, sorted};
    }

    public InoreaderPrefs getPreferences() throws IOException {
        return NetworkUtils.execute(service.getStreamPreferences());
    }

    public List<InoreaderSubscription> getSubscriptions() throws IOException {
        return NetworkUtils.execute(service.getSubscriptionList()).subscriptions();
    }

    /**
     * Marking read adds READ_TAG and marking unread removes it, for the whole list of ids.
     */
    public Observable<String[]> markItemsRead(List<String> itemIds) {
        return grClient.addTagsToItems(READ_TAG, itemIds);
    }

    public Observable<String[]> markItemsUnread(List<String> itemIds) {
        return grClient.removeTagsFromItems(READ_TAG, itemIds);
    }

    /**
     * Starring adds STARRED_TAG and unstarring removes it, for one item or for a list.
     */
    public Observable<String> starItem(String itemId) {
        return grClient.addTagToItem(STARRED_TAG, itemId);
    }

    public Observable<String[]> starItems(List<String> itemIds) {
        return grClient.addTagsToItems(STARRED_TAG, itemIds);
    }

    public Observable<String> unstarItem(String itemId) {
        return grClient.removeTagFromItem(STARRED_TAG, itemId);
    }

    public Observable<String[]> unstarItems(List<String> itemIds) {
        return grClient.removeTagsFromItems(STARRED_TAG, itemIds);
    }

    /**
     * Tag and subscription changes delegate to GrClient, which shares this instance's authorizing
     * client and token renewal.
     */
    public Observable<Void> disableTag(String tagId) {
        return grClient.deleteTag(tagId);
    }

    public Observable<Void> renameTag(String oldTagId, String newTagId) {
        return grClient.renameTag(oldTagId, newTagId);
    }

    public Observable<Void> renameSubscription(String subscriptionId, String title) {
        return grClient.renameSubscription(subscriptionId, title);
    }

    public Observable<Void> editSubscription(String subscriptionId, List<String> add, List<String> remove) {
        return grClient.editSubscription(subscriptionId, add, remove);
    }

    public Observable<Void> addSubscription(String streamId) {
        return grClient.quickAddSubscription(streamId);
    }

    public Observable<Subscription> unsubscribe(Subscription subscription) {
        return grClient.unsubscribe(subscription);
    }

    public Observable<String[]> unsubscribeAll(List<String> subscriptionIds) {
        return grClient.unsubscribeAll(subscriptionIds);
    }
}
